/*
 * Splits the result string on '&' and each piece at its first '=', so a value may itself contain
 * '='. Only two keys are kept, and resultStatus is read whether or not a result is present.
 */
package com.welteza.tezhicar.util;

import java.util.Map;

/**
 * The Alipay auth answer map: resultStatus, plus result_code and auth_code taken from its
 * "k=v&k=v" result string (removeBrackets strips the quotes around each value).
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        // With no result entry, only resultStatus is set and resultCode and authCode stay null.
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            // A piece without '=' is skipped.
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            // For example, auth_code="abc" with removeBrackets gives abc. A lone " is kept,
            // because the value needs at least two characters to lose both ends.
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            String key = pair.substring(0, eq);
            // Other keys are ignored, and a repeated key keeps its last value.
            if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("auth_code")) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
