/* Part of the map server's stand-in (not host API): a short client program that uses an extension of the running host through SOERemoteClient. */
package com.esri.arcgis.standin;

import com.esri.a4i.soe.api.SOERemoteClient;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.system.IRESTRequestHandler;

import java.nio.charset.StandardCharsets;

/** Connects to the map server host on this machine and asks the service's StreamerRESTSOE for everything. */
public class RemoteClientExample {

    public static void main(String[] args) {
        System.out.println(everything(args.length > 0 ? args[0] : HostSettings.current().getServiceName()));
    }

    /** The answer of the streaming SOE's resource "everything" on the named service. */
    public static String everything(String serviceName) {
        final String[] answer = new String[1];
        HostSettings settings = HostSettings.current();
        SOERemoteClient client = new SOERemoteClient("localhost", "", settings.json().getString("adminUser"),
                settings.json().getString("adminUserPassword"), serviceName, "MapServer");
        try {
            client.performAction(new SOERemoteClient.SOEAction() {
                public void doWith(IServerContext serverContext) throws Exception {
                    IRESTRequestHandler soe = (IRESTRequestHandler) getExtension("StreamerRESTSOE", serverContext);
                    answer[0] = new String(soe.handleRESTRequest("", "everything", "", "{}", "json", "{}", new String[1]),
                            StandardCharsets.UTF_8);
                }
            });
        } finally {
            client.release();
        }
        return answer[0];
    }
}
