/*
 * Keeps the saved accounts and the current selection as one shared instance loaded from
 * accounts.json in the launcher folder. Accounts are identified by their type and uuid joined with
 * a colon, so at most one entry per key exists, and every mutating method writes the whole store
 * to disk right away.
 */
package dev.pridefen.launcher.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.pridefen.launcher.Dirs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Persists logged-in accounts and the selected one. */
public final class AccountStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static AccountStore instance;

    public List<Account> accounts = new ArrayList<>();
    /** Key of selected account: "<type>:<uuid>". */
    public String selected;

    private static Path file() {
        return Dirs.launcher().resolve("accounts.json");
    }

    public static synchronized AccountStore get() {
        if (instance == null) {
            try {
                if (Files.exists(file())) instance = GSON.fromJson(Files.readString(file()), AccountStore.class);
            } catch (Exception ignored) {}
            if (instance == null) instance = new AccountStore();
            if (instance.accounts == null) instance.accounts = new ArrayList<>();
            // Entries missing a type or uuid are dropped after loading so every stored account has
            // a complete key.
            instance.accounts.removeIf(a -> a == null || a.type == null || a.uuid == null);
        }
        return instance;
    }

    public synchronized Account selected() {
        for (Account a : accounts) if (key(a).equals(selected)) return a;
        // When the saved key matches no account, including when it is null, the first account is
        // returned without changing the stored selection; an empty list gives null.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public synchronized void select(Account a) {
        selected = a == null ? null : key(a);
        save();
    }

    public synchronized void put(Account a) {
        accounts.removeIf(o -> key(o).equals(key(a)));
        accounts.add(a);
        selected = key(a);
        save();
    }

    /** Updates an existing account in place (keeps the selection), e.g. after a token refresh. */
    public synchronized void update(Account a) {
        String keep = selected;
        // Removing and re-adding moves the account to the end of the list, while the saved key
        // restores whatever was selected before.
        accounts.removeIf(o -> key(o).equals(key(a)));
        accounts.add(a);
        selected = keep;
        save();
    }

    public synchronized void remove(Account a) {
        accounts.removeIf(o -> key(o).equals(key(a)));
        if (key(a).equals(selected)) selected = null;
        save();
    }

    private static String key(Account a) {
        return a.type + ":" + a.uuid;
    }

    public synchronized void save() {
        try {
            Files.writeString(file(), GSON.toJson(this));
        } catch (IOException e) {
            System.err.println("Could not save accounts: " + e);
        }
    }
}
