package com.esri.a4i.ifc.soe.download;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.InternalSOEService;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.AbstractInternalSOEServiceFactory;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.xtraserver.IExecuteWFS;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Factory for {@link InternalPredefinedDatasetDownloadSOEService}, also starts the background production of predefined datasets.
 */
public class InternalPredefinedDatasetDownloadSOEServiceFactory extends AbstractInternalSOEServiceFactory {

    /**
     * With a single thread, predefined datasets are produced one job at a time and never in
     * parallel.
     */
    private ExecutorService m_backgroundProduction = Executors.newSingleThreadExecutor();
    private Future<?> m_productionFuture;

    public InternalSOEService createInternalSOEService(SOEProcessContext soeProcessContext) {
        return new InternalPredefinedDatasetDownloadSOEService();
    }

    @Override
    protected void internalInit(SOEProcessContext ctx, ConfigProperties properties) {
        final IWorkspace ws = ((InspireDomainInformation) ctx.getAttribute("inspireDomainInformation")).getDefaultInspireWorkspace();
        initXtraServer(ctx, properties,
                ws,
                "InspirePredefinedDatasetDownloadService");
        // Production starts after the backend is set up, because checkForJobs reads the
        // "xtraServer" attribute. If that attribute is missing, no production starts.
        checkForJobs(ws, ctx);
    }

    /**
     * Start background job production for all pending jobs in given workspace.
     *
     * @param workspace workspace.
     * @param ctx SOE process context.
     */
    private void checkForJobs(final IWorkspace workspace, SOEProcessContext ctx) {
        // Output goes to "datasets/" under the IFC output directory. If the directory neither
        // exists nor can be created, init fails with IllegalStateException.
        final File dataSetsDir = new File(MessageUtil.checkSepartor(ctx.getIFCPhysicalOutputDirectory() + "datasets/"));
        if (!dataSetsDir.exists() && !dataSetsDir.mkdirs()) {
            throw new IllegalStateException("dataset output directory <" + dataSetsDir + "> can't be created!");
        }
        final IExecuteWFS executeWFS = (IExecuteWFS) ctx.getAttribute("xtraServer");
        if (executeWFS != null) {
            final PredefinedDatasets predefinedDatasets = new PredefinedDatasets(workspace, ctx.getMessageResources());
            Logger.Current.get().info("clear any pior pending jobs");
            // Job locks are cleared before the producer starts fetching jobs.
            predefinedDatasets.clearLockedJobs("");
            // The current logger is passed in so the worker thread can bind it for itself.
            BackgroundJobProducer producer = new BackgroundJobProducer(predefinedDatasets, executeWFS, dataSetsDir, Logger.Current.get());
            Logger.Current.get().info("START JOB PRODUCTION");
            // The future is kept so release can stop production.
            this.m_productionFuture = this.m_backgroundProduction.submit(producer);
        }
    }

    @Override
    public void release() {
        if (this.m_productionFuture != null) {
            Logger.Current.get().info("STOP JOB PRODUCTION");
            // cancel(true) interrupts the worker. During the initial wait the worker returns at
            // once; in the loop it stops before the next job. The future is then cleared, so a
            // second release skips this block.
            if (!this.m_productionFuture.isDone()) {
                this.m_productionFuture.cancel(true);
            }
            this.m_productionFuture = null;
            Logger.Current.get().info("STOPPED JOB PRODUCTION");
        }
        if (this.m_backgroundProduction != null) {
            this.m_backgroundProduction.shutdown();
            this.m_backgroundProduction = null;
        }
        super.release();
    }

    /**
     * Runnable able to check a database for jobs and execute them one by one. Will wait 30 seconds before fetching jobs.
     */
    private static class BackgroundJobProducer implements Runnable {

        private PredefinedDatasets m_predefinedDatasets;
        private IExecuteWFS m_executeWFS;
        private File m_outputDir;
        private Logger m_logger;

        /**
         * Create a new BackgroundJobProducer.
         *
         * @param predefinedDatasets the dataset set to process.
         * @param executeWFS the WFS backend service.
         * @param outputDir target directory to place output.
         * @param logger logger for logging results.
         */
        public BackgroundJobProducer(PredefinedDatasets predefinedDatasets, IExecuteWFS executeWFS, File outputDir, Logger logger) {
            this.m_predefinedDatasets = predefinedDatasets;
            this.m_executeWFS = executeWFS;
            this.m_outputDir = outputDir;
            this.m_logger = logger;
        }

        @Override
        public void run() {
            // wait needs this object's monitor. Nothing calls notify, so this is an interruptible
            // pause of 30 s (30 * 1000 ms).
            synchronized (this) {
                // initial delay before fetching jobs, interruption stops production
                try {
                    this.wait(30 * 1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The logger is bound to this thread so calls below that use Logger.Current log
            // through it. The finally block unbinds it on every path.
            Logger.Current.bind(this.m_logger);
            try {
                this.m_logger.info("start fetching jobs");
                // The loop ends when no job is left or the thread is interrupted. Interruption is
                // checked only between jobs, not while executeJob runs.
                for (PredefinedDatasets.PredefinedDatasetRow job = this.m_predefinedDatasets.getNextJob(); job != null && !Thread.currentThread().isInterrupted(); job = this.m_predefinedDatasets.getNextJob()) {
                    this.m_logger.info("CHECKING JOB '{0}'", job.getIdentifier());
                    // Each job catches Throwable, so one failing job does not stop the remaining
                    // ones.
                    try {
                        if (this.m_logger.isInfoEnabled()) {
                            this.m_logger.info("Forwarding WFS request of type {0} to backend: {1}", "POST", job.getQuery());
                        }
                        this.m_predefinedDatasets.executeJob(job, this.m_executeWFS, this.m_outputDir);
                        this.m_logger.info("JOB '{0}' PRODUCED", job.getIdentifier());
                    } catch (Throwable e) {
                        // protect everything we must process them all
                        this.m_logger.error("ERROR JOB: {0}, Msg: {1}", new Object[]{job.getIdentifier(), e});
                    }
                }
            } catch (Throwable e) {
                // protect everything, we must protect the service, must not throw in accidently
                this.m_logger.error("unexpected exception in job production, Msg: {0}", new Object[]{e});
            } finally {
                Logger.Current.unbind();
            }
            // This line is also logged when an interruption or an unexpected error ended the loop
            // early.
            this.m_logger.info("all jobs produced");
        }
    }
}
