package com.oblatix.yurikanan.dao;

import com.oblatix.yurikanan.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The licence login, asked of the licence service at Config.urlLicencia. The service answers a
 * form POST with properties: "status", and with a valid licence the user and licence fields.
 */
public class Login {

    /**
     * @return 0 when the service failed, 1 when it refused the user, 5 for a valid licence (the
     * Config user and licence fields are then filled)
     */
    public static Integer getUser(String email, String password) {
        try {
            // Both values are form-encoded in UTF-8, so "&" or "=" in a password cannot split the
            // fields. A null e-mail or password throws here and ends as 0.
            Properties answer = post("login", "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                    + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
            // A missing or non-numeric status also throws and ends in the catch, returning 0.
            Integer status = Integer.valueOf(answer.getProperty("status"));
            // Codes other than 5 are returned as they come, with no Config field touched.
            if (status == 5) {
                // If user_id is not a number, parseInt throws before any field is set and 0 is
                // returned.
                Config.user_id = Integer.parseInt(answer.getProperty("user_id"));
                Config.user_email = email;
                Config.license = answer.getProperty("license");
                Config.license_date_start = answer.getProperty("license_date_start");
                Config.license_date_end = answer.getProperty("license_date_end");
            }
            return status;
        } catch (IOException | RuntimeException ex) {
            Logger.exception(ex);
            return 0;
        }
    }

    /**
     * Tells the service the user left, and logs out.
     */
    public static void offLine() {
        try {
            // Sent with whatever user_id holds, 0 included. The local logout below happens even
            // when the service cannot be reached.
            post("logout", "user_id=" + Config.user_id);
        } catch (IOException ex) {
            Logger.exception(ex);
        }
        Config.user_id = 0;
    }

    private static Properties post(String path, String form) throws IOException {
        // Config.urlLicencia must end in "/", because the path is appended to it directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(Config.urlLicencia + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        Properties answer = new Properties();
        // For an HTTP error status getInputStream throws, so such answers surface as IOException.
        try (InputStream in = connection.getInputStream()) {
            answer.load(in);
        }
        return answer;
    }
}
