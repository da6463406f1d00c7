/*
 * Guice module that provides one application-wide Guava EventBus, requests static injection into
 * BaseFrame, and provides thickness regions read from a bundled CSV resource. Both providers are
 * singletons, so the resource is read once.
 */
package com.jalradex;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.jalradex.common.ThicknessRegionLine;
import com.jalradex.utils.ThicknessRegionLineCSVReader;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseModule extends AbstractModule {

	static Logger logger = LoggerFactory.getLogger(BaseModule.class);

	/**
	 * Created with the module, so every injection of EventBus receives this same instance.
	 */
	private EventBus mGlobalEventBus = new EventBus();

	public BaseModule() {
		mGlobalEventBus.register(this);
	}

	@Override
	protected void configure() {
		requestStaticInjection(BaseFrame.class);
	}

	@Provides
	@Singleton
	public EventBus provideEventBus() {
		return mGlobalEventBus;
	}

	@Provides
	@Singleton
	ThicknessRegionLine[] provideRegions() {
		InputStream in = getClass().getResourceAsStream("/data/Regions.csv");
		ThicknessRegionLineCSVReader reader = new ThicknessRegionLineCSVReader();
		ThicknessRegionLine[] retval = null;
		try {
			retval = reader.load(in);
		} catch (IOException e) {
			// A read failure is logged and null is provided as the regions.
			logger.error("", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}

		}

		return retval;
	}
}
