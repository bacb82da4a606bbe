package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.util.LanguageCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This is a cache job producer. It produces the GetCapabilities cache jobs
 * for all supported versions and languages.
 */
public class GetCapabilitiesCacheExecutor implements Runnable {

	private SOEProcessContext soeProcessContext = null;
	private Logger logger = null;

	private static ArrayList<String> versions = new ArrayList<>();
	static {
		// initialize all supported versions for WMS GetCapabilities documents
		versions.add("1.1.1");
		versions.add("1.3.0");
	}
	private ArrayList<LanguageCode> supportedLanguages = new ArrayList<>();
	private MessageResources messageResources = null;

	/**
	 * Creates the executor and reads the supported languages.
	 *
	 * @param soeProcessContext The SOE process context
	 */
	public GetCapabilitiesCacheExecutor(SOEProcessContext soeProcessContext) {
		this.soeProcessContext = soeProcessContext;
		this.logger = soeProcessContext.getLogger();
		this.messageResources = soeProcessContext.getMessageResources();
		// initialize supported languages
		String languages = (String) soeProcessContext.getAttribute("supportedLanguages");
		// A missing or blank "supportedLanguages" attribute leaves the list empty, so run()
		// produces no jobs. Entries are split on commas but not trimmed, so "de, en" passes " en"
		// on as given.
		if (languages != null && languages.trim().length() > 0) {
			String[] langs = languages.split(",");
			for (String lang : langs) {
				LanguageCode lc = new LanguageCode();
				lc.setIso2(lang);
				// Jobs send the upper-cased ISO-3 code as the language parameter, while the ISO-2
				// code is kept for the message locale.
				lc.setIso3(LocaleUtil.getISO3Code(lang).toUpperCase());
				supportedLanguages.add(lc);
			}
		}
	}

	/**
	 * methods which produces cache update jobs.
	 */
	@Override
	public void run() {
		// sleep first 30 seconds, it gives the system time to finish startup.
		synchronized (this) {
			try {
				// Waits up to 30 seconds, and a notify on this instance ends the wait early. An
				// interrupt ends the thread before any job is produced.
				wait(30000);
			} catch (InterruptedException e) {
				// do nothing, just finish the thread
				return;
			}
		}

		// Bound before the loop and unbound in finally, even when job production fails.
		Logger.Current.bind(logger);

		try {
			Map<String,String> requestQueryParams = new HashMap<>();
			requestQueryParams.put("request", "getcapabilities");
			requestQueryParams.put("service", "wms");
			requestQueryParams.put("f", "image");
			logger.info("start fetching getcapabilties cache jobs", new Object[] {});
			for (String version : versions) {
				// One map is reused for every job, and version and language are overwritten in
				// place for each pair.
				requestQueryParams.put("version", version);
				for (LanguageCode lc : supportedLanguages) {
					String iso3Lang = lc.getIso3();
					requestQueryParams.put("language", iso3Lang);
					// Messages are bound to the language's ISO-2 locale before the handler runs.
					MessageResources.Current.bind(messageResources, new Locale(lc.getIso2()));
					logger.info("CHECKING CACHE JOB '{0}'", new Object[]{version + "-" + iso3Lang});
					try {
						// create operation handler, initializes current cache job
						CachedDOMGetCapabilitiesOperationHandler cachedGetCapHandler = new CachedDOMGetCapabilitiesOperationHandler();
						soeProcessContext.inject(cachedGetCapHandler);
						cachedGetCapHandler.execute(version, iso3Lang, requestQueryParams);
					} catch (Throwable e) {
						logger.error("ERROR CACHE JOB: {0}, Msg: {1}", new Object[]{version + "-" + iso3Lang, e});
					} finally {
						MessageResources.Current.unbind();
					}
				}
			}
		} catch (Throwable e) {
			logger.error("unexpected exception in getcapabilties cache job production, Msg: {0}", new Object[]{e});
		} finally {
			Logger.Current.unbind();
		}
		logger.info("all getcapabilties cache jobs produced", new Object[] {});
	}

}
