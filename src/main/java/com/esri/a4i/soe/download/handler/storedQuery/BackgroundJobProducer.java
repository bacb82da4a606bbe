/*
 * Runs as a background job worker that first waits up to 30 seconds. It then binds its logger to
 * Logger.Current and keeps taking the next job for its service name from StoredQueryDao. Each job
 * is executed through the WFS executor into the output directory, and its row is deleted once
 * execution returns. The run ends when no job is returned or the thread is interrupted, and the
 * logger is unbound afterwards.
 */
package com.esri.a4i.soe.download.handler.storedQuery;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.download.dao.StoredQueryDao;
import com.esri.a4i.soe.download.dao.StoredQueryRow;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;

import java.io.File;

/**
 * Background worker producer process periodically seek for jobs to be executed.
 * 
 *
 */
public class BackgroundJobProducer implements Runnable {

    private StoredQueryDao m_storedQueryDao;
    private IExecuteWFS m_executeWFS;
    private File m_outputDir;
    private Logger m_logger;
    private String m_serviceName;

    public BackgroundJobProducer(StoredQueryDao storedQueryDao, IExecuteWFS executeWFS, File outputDir, Logger logger,
	    String serviceName) {
	m_storedQueryDao = storedQueryDao;
	m_executeWFS = executeWFS;
	m_outputDir = outputDir;
	m_logger = logger;
	m_serviceName = serviceName;
    }

    @Override
    public void run() {

	// wait a while
	synchronized (this) {
	    try {
		// A notify on this instance ends the wait early; an interrupt returns before any job is
		// fetched or the logger is bound.
		this.wait(30000L);
	    } catch (InterruptedException e) {
		return;
	    }
	}

	Logger.Current.bind(m_logger);

	// produce...
	try {
	    m_logger.info("start fetching jobs");

	    // The interrupt flag is checked only before each job starts, so a job already running
	    // finishes its iteration first.
	    for (StoredQueryRow job = m_storedQueryDao.getNextJob(m_serviceName); job != null
		    && !Thread.currentThread().isInterrupted(); job = m_storedQueryDao.getNextJob(m_serviceName)) {
		m_logger.info("CHECKING JOB '{0}'", job.getIdentifier());

		try {

		    if (m_logger.isInfoEnabled()) {
			m_logger.info("Forwarding WFS request of type {0} to backend: {1}",
				"POST", job.getQuery());
		    }

		    // execute job
		    m_storedQueryDao.executeJob(job, m_executeWFS, m_outputDir);

		    m_logger.info("JOB '{0}' PRODUCED", job.getIdentifier());

		    // delete job entry
		    m_storedQueryDao.deleteJobOnSucceess(job.getObjectID());

		} catch (Throwable e) {
		    // A failed job skips the delete, and the loop moves on to fetch the next job.
		    m_logger.error("ERROR JOB: {0}, Msg: {1}", job.getObjectID(), e);
		}
	    }
	} catch (Throwable e) { // SUPPRESS CHECKSTYLE
	    m_logger.error("unexpected exception in job production, Msg: {0}", e);
	}

	finally {
	    Logger.Current.unbind();
	}
	m_logger.info("all jobs produced");
    }

}
