package com.velsaro;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/** The host of the tests: an application that only enables auto-configuration, as a user's does. */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
}
