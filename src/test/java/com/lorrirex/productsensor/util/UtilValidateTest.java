/*
 * Pins down two UtilValidate helpers by example. handleSuccess accepts a JSON reply only when its
 * errCode is the string "200", and rejects both another code and null. isEmpty counts null, a
 * zero-length string, an empty collection, an empty map, an empty builder and an exhausted
 * iterator as empty, while a number or a date is not empty.
 */
package com.lorrirex.productsensor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UtilValidateTest {

    @Test
    public void handleSuccessOnlyForErrCode200() {
        assertTrue(UtilValidate.handleSuccess("{\"errCode\":\"200\"}"));
        assertFalse(UtilValidate.handleSuccess("{\"errCode\":\"500\"}"));
        assertFalse(UtilValidate.handleSuccess(null));
    }

    @Test
    public void emptyMeansNullOrNoLength() {
        assertTrue(UtilValidate.isEmpty(null));
        assertTrue(UtilValidate.isEmpty(""));
        assertTrue(UtilValidate.isEmpty(Collections.emptyList()));
        assertTrue(UtilValidate.isEmpty(Collections.emptyMap()));
        assertTrue(UtilValidate.isEmpty(new StringBuilder()));
        assertTrue(UtilValidate.isEmpty(Collections.emptyIterator()));
        assertFalse(UtilValidate.isEmpty(List.of(1).iterator()));
        // Zero is a present value here, not an absence: the test requires a number never to count
        // as empty.
        assertFalse(UtilValidate.isEmpty(0));
        assertFalse(UtilValidate.isEmpty(new Date()));
        assertTrue(UtilValidate.isNotEmpty("x"));
    }
}
