/*
 * Static validation helpers. handleSuccess parses a JSON response with fastjson into a
 * HandleResult and accepts it only when errCode equals "200", returning false for null input or a
 * null parse result. isEmpty treats null, zero-length strings or character sequences, empty
 * collections or maps and iterators with no next element as empty, and every other value,
 * including booleans, numbers, characters and dates, as non-empty; isNotEmpty is its negation.
 */
package com.lorrirex.productsensor.util;

import com.alibaba.fastjson.JSON;
import com.lorrirex.productsensor.model.HandleResult;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class UtilValidate {

    public static boolean handleSuccess(String res) {
        if (res == null) return false;
        HandleResult handleResult = JSON.parseObject(res, HandleResult.class);
        if (handleResult == null) return false;
        if (!handleResult.getErrCode().equals("200")) return false;

        return true;
    }

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }

        if (o instanceof String) {
            if (((String) o).length() == 0) {
                return true;
            }
        } else if (o instanceof Collection) {
            if (((Collection) o).size() == 0) {
                return true;
            }
        } else if (o instanceof Map) {
            if (((Map) o).size() == 0) {
                return true;
            }
        } else if (o instanceof CharSequence) {
            if (((CharSequence) o).length() == 0) {
                return true;
            }
        } else if (o instanceof Boolean) {
            return false;
        } else if (o instanceof Number) {
            return false;
        } else if (o instanceof Character) {
            return false;
        } else if (o instanceof Date) {
            return false;
        } else if (o instanceof Iterator) {
            // hasNext does not advance the iterator, so checking it consumes nothing.
            return !((Iterator<?>) o).hasNext();
        }
        return false;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
