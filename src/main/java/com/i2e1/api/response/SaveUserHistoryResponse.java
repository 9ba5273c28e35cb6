/*
 * Response listing the provider and consumer session id pairs returned when user history is saved.
 */
package com.i2e1.api.response;

import java.util.ArrayList;

public class SaveUserHistoryResponse extends BaseResponse {

    public ArrayList<CredentialPair> sessionPairs = new ArrayList<>();
}
