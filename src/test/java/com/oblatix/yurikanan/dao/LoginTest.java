/*
 * Runs Login.getUser against a loopback HTTP server that answers every request with status=1,
 * expecting 1 and Config.user_id left at 0. It then runs it against a port where nothing listens,
 * expecting 0. Config.urlLicencia is static, so each test sets it first.
 */
package com.oblatix.yurikanan.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import stubs.LicenceService;

/**
 * The licence login against the licence-service stand-in, which refuses everyone.
 */
class LoginTest {

    @Test
    void theServiceRefusesTheUser() throws Exception {
        HttpServer service = LicenceService.start(0);
        try {
            Config.urlLicencia = "http://127.0.0.1:" + service.getAddress().getPort() + "/";

            assertEquals(1, Login.getUser("ana@example.com", "secreto"));
            assertEquals(0, Config.user_id);
        } finally {
            service.stop(0);
        }
    }

    @Test
    void noServiceIsAFailedService() throws Exception {
        // Binding port 0 and closing the socket at once leaves a free port with no listener, so
        // the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Config.urlLicencia = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }

        assertEquals(0, Login.getUser("ana@example.com", "secreto"));
    }
}
