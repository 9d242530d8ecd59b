package com.velsaro.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A web application hosting the library: Spring Boot loads it through its auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * args go on to Spring, so command-line --key=value settings override application properties.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
