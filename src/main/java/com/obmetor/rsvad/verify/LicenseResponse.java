package com.obmetor.rsvad.verify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence the server grants: its code, expiry date (yyyy-MM-dd) and module name.
 */
public class LicenseResponse {

    public static class Data {
        String licCode;
        String expiredDate;
        String licName;

        public void setLicCode(String licCode) {
            this.licCode = licCode;
        }

        public void setExpiredDate(String expiredDate) {
            this.expiredDate = expiredDate;
        }

        public void setLicName(String licName) {
            this.licName = licName;
        }

        /** The same field names the server sends, so a stored licence reads back like a reply. */
        public String toJsonString() {
            try {
                return new JSONObject()
                        .put("lic_code", licCode)
                        .put("expired_date", expiredDate)
                        .put("lic_name", licName)
                        .toString();
            } catch (JSONException e) {
                return "{}";
            }
        }

        static Data fromJson(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            Data data = new Data();
            data.licCode = o.getString("lic_code");
            data.expiredDate = o.getString("expired_date");
            data.licName = o.getString("lic_name");
            return data;
        }
    }
}
