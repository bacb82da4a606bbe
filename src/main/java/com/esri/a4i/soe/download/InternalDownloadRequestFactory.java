/*
 * Creates InternalDirectAccessRequest objects for the feature download service. On init it stores
 * config flags in the process context, starts the XtraServer backend and launches background work.
 * Two single-thread executors run that work: one runs a BackgroundJobProducer fed by a
 * StoredQueryDao, and the other runs a GetCapabiltiesCacheExecutor. Each task starts only when an
 * IExecuteWFS is stored under the xtraServer attribute. release cancels each started task, shuts
 * down its executor and nulls it before calling the base release.
 */
package com.esri.a4i.soe.download;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.AbstractInternalSOERequestFactory;
import com.esri.a4i.soe.common.InternalSOERequest;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.handler.realtime.GetCapabiltiesCacheExecutor;
import com.esri.a4i.soe.download.handler.storedQuery.BackgroundJobProducer;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class InternalDownloadRequestFactory extends AbstractInternalSOERequestFactory {

    /**
     * Each executor has a single thread, and the future is kept so that release can cancel the
     * submitted task.
     */
    private ExecutorService m_backgroundProduction = Executors.newSingleThreadExecutor();
    private Future<?> m_productionFuture;
    private ExecutorService m_cacheBackgroundProduction = Executors.newSingleThreadExecutor();
    private Future<?> m_cacheProductionFuture;

    @Override
    public InternalSOERequest createInternalSOEService(
            SOEProcessContext soeProcessContext) {
        return new InternalDirectAccessRequest();
    }

    @Override
    protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) {
        // Domain information must already be in the context, since the cast result is dereferenced
        // without a check.
        IWorkspace ws = ((InspireDomainInformation) ctx.
                getAttribute("inspireDomainInformation")).getDefaultInspireWorkspace();
        // Only the exact lowercase "true" yields a true Boolean; "TRUE" or a missing value stores
        // false. InspireFeatureDownloadService.isDirectAccessEnabled reads enableDirectAccess
        // back.
        ctx.setAttribute("enableDirectAccess", "true".equals(properties.getConfigValue("enableDirectAccess")));
        ctx.setAttribute("storedQueryManagementExternalRequests", "true".equals(properties.getConfigValue("storedQueryManagementExternalRequests")));
        String serviceName = "InspireFeatureDownload";
        // Runs before checkForJobs and the caching check, and both skip their work when no
        // xtraServer attribute is present.
        initXtraServer(ctx, properties, ws, serviceName);
        checkForJobs(ws, ctx);
        String cacheGetCapabilities = properties.getConfigValue("cacheGetCapabilities");
        // "True" starts caching, but " true" with a leading space passes the blank check and then
        // fails the comparison.
        if (cacheGetCapabilities != null && cacheGetCapabilities.trim().length() > 0) {
            if (cacheGetCapabilities.equalsIgnoreCase("true")) {
                ctx.setAttribute("supportedLanguages", properties.getConfigValue("supportedLanguages"));
                IExecuteWFS executeWFS = (IExecuteWFS) ctx.getAttribute("xtraServer");
                if (executeWFS != null) {
                    this.initCachingJobs(ctx);
                }
            }
        }
    }

    private void initCachingJobs(SOEProcessContext ctx) {
        GetCapabiltiesCacheExecutor producer = new GetCapabiltiesCacheExecutor(ctx);
        Logger.Current.get().info("START GET CAPABILITIES CACHE PRODUCTION", new Object[0]);
        this.m_cacheProductionFuture = this.m_cacheBackgroundProduction.submit(producer);
    }

    private void checkForJobs(IWorkspace workspace, SOEProcessContext ctx) {
        String serviceName = (String) ctx.getAttribute("serviceName");
        // The path is concatenated directly, so the output directory value must end with a
        // separator for datasets to become a subfolder.
        File dataSetsDir = new File(ctx.getA4IPhysicalOutputDirectory() + "datasets" + File.separator);
        if (!dataSetsDir.exists()) {
            // mkdirs also creates missing parent directories; a failure aborts init with an
            // IllegalStateException.
            if (!dataSetsDir.mkdirs()) {
                throw new IllegalStateException("dataset output directory <" + dataSetsDir + "> can't be created!");
            }
        }
        IExecuteWFS executeWFS = (IExecuteWFS) ctx.getAttribute("xtraServer");
        if (executeWFS != null) {
            StoredQueryDao storedQueryDao = new StoredQueryDao(workspace, ctx.getMessageResources(), "serviceUrl", "soapPostUrl", ctx);
            BackgroundJobProducer producer = new BackgroundJobProducer(storedQueryDao, executeWFS,
                    dataSetsDir, Logger.Current.get(), serviceName);
            Logger.Current.get().info("START JOB PRODUCTION", new Object[0]);
            this.m_productionFuture = this.m_backgroundProduction.submit(producer);
        }
    }

    @Override
    public void release() {
        // Each task is handled on its own. A null future means the task was never started, and its
        // executor is then left as is.
        if (this.m_productionFuture != null) {
            Logger.Current.get().info("STOP JOB PRODUCTION", new Object[0]);
            if (!this.m_productionFuture.isDone()) {
                // cancel(true) interrupts the running task thread, and shutdownNow then interrupts
                // any remaining work in the executor.
                this.m_productionFuture.cancel(true);
            }
            this.m_productionFuture = null;
            this.m_backgroundProduction.shutdownNow();
            this.m_backgroundProduction = null;
            Logger.Current.get().info("STOPPED JOB PRODUCTION", new Object[0]);
        }
        if (this.m_cacheProductionFuture != null) {
            Logger.Current.get().info("STOP GET CAPABILITIES CACHE PRODUCTION", new Object[0]);
            if (!this.m_cacheProductionFuture.isDone()) {
                this.m_cacheProductionFuture.cancel(true);
            }
            this.m_cacheProductionFuture = null;
            this.m_cacheBackgroundProduction.shutdownNow();
            this.m_cacheBackgroundProduction = null;
            Logger.Current.get().info("STOPPED GET CAPABILITIES CACHE PRODUCTION", new Object[0]);
        }
        super.release();
    }

}
