package com.neusoft.snap.vo;

/**
 * A root department of the member picker's department list.
 */
public class DeptVO {
}
