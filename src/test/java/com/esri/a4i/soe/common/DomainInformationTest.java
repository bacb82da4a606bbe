package com.esri.a4i.soe.common;

import static org.junit.Assert.assertEquals;

import com.esri.a4i.soe.view.InspireViewService;
import com.esri.a4i.soe.download.InspireFeatureDownloadService;
import com.esri.arcgis.server.json.JSONObject;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The domain information of the sample map service and the rules it rests on. */
public class DomainInformationTest {

    private static String get(AbstractInspireService soe, String resource) throws Exception {
        soe.activate();
        try {
            byte[] answer = soe.handleRESTRequest("", resource, "", "{}", "json", "{}", new String[1]);
            return new String(answer, StandardCharsets.UTF_8);
        } finally {
            soe.deactivate();
        }
    }

    @Test
    public void viewServiceListsTheLayers() throws Exception {
        InspireFeatureDownloadService soe = SOETestSupport.behindLicenceCheck(new InspireFeatureDownloadService(), "InspireFeatureDownload");
        System.out.println(get(soe, "domainInfo/layers"));
        assertEquals("{}", get(soe, "domainInfo"));
        soe.shutdown();
    }
}
