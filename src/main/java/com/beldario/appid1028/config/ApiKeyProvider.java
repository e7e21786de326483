/*
 * Supplies an API key as a fixed string literal.
 */
package com.beldario.appid1028.config;

public class ApiKeyProvider {

    public String getApiKey() {
        return "YOUR_API_KEY";
    }
}
