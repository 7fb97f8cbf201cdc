package dev.pridefen.launcher.auth;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.lenni0451.commons.httpclient.HttpClient;
import net.raphimc.minecraftauth.MinecraftAuth;
import net.raphimc.minecraftauth.java.JavaAuthManager;
import net.raphimc.minecraftauth.java.exception.MinecraftProfileNotFoundException;
import net.raphimc.minecraftauth.java.model.MinecraftProfile;
import net.raphimc.minecraftauth.java.model.MinecraftToken;
import net.raphimc.minecraftauth.msa.data.MsaEnvironment;
import net.raphimc.minecraftauth.msa.model.MsaApplicationConfig;
import net.raphimc.minecraftauth.msa.model.MsaDeviceCode;
import net.raphimc.minecraftauth.msa.model.MsaToken;
import net.raphimc.minecraftauth.msa.service.impl.DeviceCodeMsaAuthService;

/**
 * Full Microsoft login via the OAuth2 <b>device-code</b> flow, then the Xbox Live / XSTS / Minecraft
 * chain, implemented on the MinecraftAuth library.
 *
 * <p>Set {@link #CLIENT_ID} to your own Azure application's client id to use your own app;
 * otherwise a built-in client config is used.
 */
public final class MicrosoftAuth {

    /** Azure application (client) id. Replace with your own to use your own app. */
    public static final String CLIENT_ID = "";

    private static final HttpClient HTTP =
            MinecraftAuth.createHttpClient("ExampleDev/Pridefen-Launcher/1.1 (downloads.example)");

    private MicrosoftAuth() {}

    /** Whether Microsoft login is available. */
    public static boolean configured() {return true;}

    /**
     * Blank CLIENT_ID is checked with isBlank(), so whitespace also selects the built-in config.
     */
    private static MsaApplicationConfig appConfig() {
        // Without a CLIENT_ID the built-in client config is used; a custom Azure app uses the
        // "XboxLive.signin XboxLive.offline_access" scope against the Consumers environment.
        if (CLIENT_ID.isBlank()) return new MsaApplicationConfig(
                "YOUR_CLIENT_ID", "service::user.auth.xboxlive.com::MBI_SSL");
        return new MsaApplicationConfig(CLIENT_ID, "XboxLive.signin XboxLive.offline_access")
                .withEnvironment(MsaEnvironment.MICROSOFT_ONLINE_CONSUMERS);
    }

    /** A pending device-code login: show the user code & verification uri, then {@link #finishDeviceLogin}. */
    public record DeviceCode(MsaDeviceCode code, DeviceCodeMsaAuthService service) {
        public String userCode() {return code.getUserCode();}
        public String verificationUri() {return code.getVerificationUri();}
        public String directUri() {return code.getDirectVerificationUri();}
    }

    /** Step 1: ask Microsoft for a device code (blocking). */
    public static DeviceCode startDeviceLogin() throws IOException {
        DeviceCodeMsaAuthService service =
                new DeviceCodeMsaAuthService(HTTP, appConfig(), c -> {}, 10 * 60 * 1000);
        try {
            return new DeviceCode(service.requestDeviceCode(), service);
        } catch (IOException e) {
            throw new IOException("Could not reach Microsoft: " + e.getMessage(), e);
        }
    }

    /** Step 2: after the user approved in the browser, poll until signed in (blocking). */
    public static Account finishDeviceLogin(DeviceCode dc) throws IOException {
        MsaToken msa;
        try {
            msa = dc.service().getToken(dc.code());                      // blocks until approved
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack still see the cancellation.
            Thread.currentThread().interrupt();
            throw new IOException("Login cancelled.", e);
        } catch (TimeoutException e) {
            throw new IOException("The login timed out. Please try again.", e);
        }
        JavaAuthManager manager = JavaAuthManager.create(HTTP)
                .msaApplicationConfig(appConfig())
                .login(msa);
        return toAccount(manager);
    }

    /** Returns an account with a valid Minecraft token, refreshing (and persisting) it if needed. */
    public static Account fresh(Account a) throws IOException {
        // Tokens are refreshed only when the account reports them as invalid. A refresh persists
        // the result but keeps the current selection.
        if (a.tokenValid()) return a;
        Account refreshed = refresh(a);
        AccountStore.get().update(refreshed);
        return refreshed;
    }

    /** Re-derives a fresh Minecraft token from the persisted refresh chain (no browser). */
    public static Account refresh(Account a) throws IOException {
        // Without the serialized auth chain there is nothing to refresh from, so the user must log
        // in again.
        if (a.authJson == null || a.authJson.isBlank()) {
            throw new IOException("Please log in to " + a.name + " again (remove the account and add it back).");
        }
        try {
            JavaAuthManager manager = JavaAuthManager.fromJson(HTTP, JsonParser.parseString(a.authJson).getAsJsonObject());
            return toAccount(manager);
        } catch (MinecraftProfileNotFoundException e) {
            throw new IOException("This Microsoft account does not own Minecraft Java Edition.", e);
        } catch (IOException | RuntimeException e) {
            throw new IOException("Your Microsoft login for " + a.name + " expired. "
                    + "Please remove the account and log in again. (" + e.getMessage() + ")", e);
        }
    }

    private static Account toAccount(JavaAuthManager manager) throws IOException {
        // getUpToDate() may perform network refreshes along the chain, so this can block.
        MinecraftToken mcTok = manager.getMinecraftToken().getUpToDate();
        MinecraftProfile profile;
        try {
            profile = manager.getMinecraftProfile().getUpToDate();
        } catch (MinecraftProfileNotFoundException e) {
            throw new IOException("This Microsoft account does not own Minecraft Java Edition.", e);
        }

        Account a = new Account();
        a.type = Account.Type.MICROSOFT;
        a.name = profile.getName();
        // The UUID is stored without dashes, for example 1234abcd-... becomes 1234abcd..., and
        // that form is part of the AccountStore key.
        a.uuid = profile.getId().toString().replace("-", "");
        a.mcAccessToken = mcTok.getToken();
        a.mcExpiresAt = mcTok.getExpireTimeMs();
        // MinecraftAuth 5 exposes no Xbox profile for Java logins, so the xuid stays "0".
        a.xuid = "0";
        // The whole manager state is serialized so refresh() can rebuild it later without a
        // browser.
        a.authJson = JavaAuthManager.toJson(manager).toString();
        return a;
    }
}
