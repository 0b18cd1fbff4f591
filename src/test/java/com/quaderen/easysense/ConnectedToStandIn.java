package com.quaderen.easysense;

import org.junit.After;
import org.junit.Before;

import standin.logger.StandInLogger;

/** Tests that start with the app controlling the stand-in logger, through the address row. */
abstract class ConnectedToStandIn {
    StandInLogger logger;

    @Before
    public void connect() throws Exception {
        logger = AppDriver.connect(new StandInLogger(8000, false));
    }

    @After
    public void stopLogger() throws Exception {
        // Closed after each test so the next one can start a logger on the same port.
        logger.close();
    }
}
