/*
 * Response payload that adds one public label string to BaseResponse.
 */
package com.i2e1.api.response;

public class AccountInfo extends BaseResponse {
  public String label;
}
