/*
 * Tests Rules.allowed on rule arrays written as single-quoted JSON, which Gson's parseString
 * accepts. The rules helper swaps $OS for OsInfo.mojangName(), so a rule can target whatever
 * system runs the test.
 */
package dev.pridefen.launcher.game;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

    private static JsonArray rules(String json) {
        return JsonParser.parseString(json.replace("$OS", OsInfo.mojangName())).getAsJsonArray();
    }

    @Test
    void noRulesAllowAndTheLastMatchingRuleDecides() {
        // A null or empty list allows. Otherwise a lone rule for another system leaves the result
        // disallowed, and among rules that match, the last one decides.
        assertTrue(Rules.allowed(null, Map.of()));
        assertTrue(Rules.allowed(new JsonArray(), Map.of()));
        assertFalse(Rules.allowed(rules("[{'action':'allow','os':{'name':'not-this-os'}}]"), Map.of()));
        assertTrue(Rules.allowed(rules("[{'action':'allow','os':{'name':'$OS'}}]"), Map.of()));
        assertFalse(Rules.allowed(rules("[{'action':'allow'},{'action':'disallow','os':{'name':'$OS'}}]"), Map.of()));
        assertTrue(Rules.allowed(rules("[{'action':'disallow','os':{'name':'$OS'}},{'action':'allow'}]"), Map.of()));
    }

    @Test
    void architecturesFeaturesAndVersionPatterns() {
        JsonArray arm = rules("[{'action':'allow','os':{'arch':'arm64'}}]");
        // The third argument marks an arm64 host. arm64 rules match only when it is true, an
        // x86_64 rule matches when it is false unless the JVM is 32-bit x86, and sparc matches
        // neither here.
        assertTrue(Rules.allowed(arm, Map.of(), true));
        assertFalse(Rules.allowed(arm, Map.of(), false));
        assertEquals(!OsInfo.X86_32, Rules.allowed(rules("[{'action':'allow','os':{'arch':'x86_64'}}]"), Map.of(), false));
        assertFalse(Rules.allowed(rules("[{'action':'allow','os':{'arch':'x86_64'}}]"), Map.of(), true));
        assertFalse(Rules.allowed(rules("[{'action':'allow','os':{'arch':'sparc'}}]"), Map.of(), false));

        JsonArray demo = rules("[{'action':'allow','features':{'is_demo_user':true}}]");
        // A feature condition must equal the value in the map, and a feature missing from the map
        // counts as false, so is_demo_user:false matches an empty map.
        assertFalse(Rules.allowed(demo, Map.of()));
        assertTrue(Rules.allowed(demo, Map.of("is_demo_user", true)));
        assertTrue(Rules.allowed(rules("[{'action':'allow','features':{'is_demo_user':false}}]"), Map.of()));

        // os.version is a regular expression, and one that does not compile counts as no match
        // instead of throwing.
        assertTrue(Rules.allowed(rules("[{'action':'allow','os':{'version':'.*'}}]"), Map.of()));
        assertFalse(Rules.allowed(rules("[{'action':'allow','os':{'version':'(unclosed'}}]"), Map.of()));
    }
}
