/*
 * Response payload of five public display strings, including icon and link URLs.
 */
package com.i2e1.api.response;

public class PaymentDetails extends BaseResponse {
  public String title;
  public String subtitle;
  public String iconUrl;
  public String linkUrl;
  public String footer;
}
