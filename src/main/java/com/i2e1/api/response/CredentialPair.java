/*
 * Response payload holding a key and a value, both set through the constructor.
 */
package com.i2e1.api.response;

public class CredentialPair extends BaseResponse {
  public String key;
  public String value;

  public CredentialPair(String key, String value) {
    super();
    this.key = key;
    this.value = value;
  }
}
