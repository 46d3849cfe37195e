/*
 * Plain holder for one list row's title, price text and SKU id, set in the constructor and
 * replaceable through setters without any checks, so null is accepted.
 */
package com.jalsavan;

public class SS10ListItemRow {

  private String title;
  private String price;
  private String skuId;

  public SS10ListItemRow(String title, String price, String skuId) {
    this.title = title;
    this.price = price;
    this.skuId = skuId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getPrice() {
    return price;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public String getSkuId() {
    return skuId;
  }

  public void setSkuId(String skuId) {
    this.skuId = skuId;
  }

}
