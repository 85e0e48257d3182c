/*
 * Server addresses as public static strings; getRefreshTokenUrl joins baseUrl and the path with
 * one slash, using their current values.
 */
package app.update;

public class ApiConfig {

    public static String baseUrl = "https://www.app.example";
    public static String webBaseUrl = "https://www.app.example/xiaoquh5/";
    public static String refreshTokenPath = "oauth/dfrz/refreshToken";

    public static String getRefreshTokenUrl() {
        return baseUrl + "/" + refreshTokenPath;
    }
}
