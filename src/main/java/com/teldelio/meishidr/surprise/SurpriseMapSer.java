/*
 * A string-keyed HashMap type that SurpriseInfo fills with paging values and a bean list.
 */
package com.teldelio.meishidr.surprise;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 继承自HashMap，并且实现了Serializable。
 *
 */
public class SurpriseMapSer extends HashMap<String, Object> implements Serializable {
    private static final long serialVersionUID = 428465127180802474L;
}
