package com.quabelix.android;

import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.services.DeviceIdService;

/**
 * Tells which client the selected server belongs to, by the server tag stored when it was chosen
 * (the "tag" of the server list, e.g. "CLM", "RGL", "CSC", "AAL", "MGM", "FS"). Every answer is
 * false while no server is selected.
 */
public final class ClientUtils {

    private ClientUtils() {
    }

    /**
     * Rereads the preferences on each call, so a server change is seen at once.
     */
    private static String getServerId() {
        return new ApiUrlService(MyApplication.getInstance()).getId();
    }

    private static boolean isServer(String... ids) {
        String serverId = getServerId();
        for (String id : ids) {
            if (id.equals(serverId))
                return true;
        }
        return false;
    }

    public static boolean isClmClient() {
        return isServer("CLM");
    }

    public static boolean isRglClient() {
        return isServer("RGL");
    }

    public static boolean isAalClient() {
        return isServer("AAL");
    }

    public static boolean isFsClient() {
        return isServer("FS");
    }

    public static boolean isClmOrCscClient() {
        return isServer("CLM", "CSC");
    }

    /**
     * Any id in MyApplication.SERVERS_MGM, the same test the main menu uses for the routes row.
     */
    public static boolean isMgmClient() {
        return MyApplication.SERVERS_MGM.contains(getServerId());
    }

    /**
     * True when a server is selected and a login and password were saved through the login form.
     */
    public static boolean isUserLogged() {
        DeviceIdService deviceIdService = DeviceIdService.getInstance();
        return getServerId() != null && deviceIdService != null
                && deviceIdService.getDeviceCredentialStore().isLoginDataSaved();
    }
}
