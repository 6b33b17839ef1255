package com.neusoft.snap.pingan.views;

/**
 * 平安项目   选择产品  view
 */
public class ProductView {
}
