// Stand-in for PayResult, the helper class that goes beside Alipay's SDK in an app (it is not in
// the served alipaysdk): written from this app's call sites, not the real file. Reads the
// resultStatus and result fields of the string PayTask.pay returns:
// resultStatus={9000};memo={...};result={...}
package com.alipay.sdk.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayResult {

    private static final Pattern FIELD = Pattern.compile(
            "(resultStatus|memo|result)=\\{(.*?)\\}(?=;(?:resultStatus|memo|result)=\\{|$)",
            Pattern.DOTALL);

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher matcher = FIELD.matcher(rawResult);
        while (matcher.find()) {
            if ("resultStatus".equals(matcher.group(1))) {
                resultStatus = matcher.group(2);
            } else if ("result".equals(matcher.group(1))) {
                result = matcher.group(2);
            }
        }
    }

    /** The status code: "9000" paid, "8000" being confirmed, anything else not paid. */
    public String getResultStatus() {
        return resultStatus;
    }

    /** The signed order string the payment answered with. */
    public String getResult() {
        return result;
    }
}
