/* Stand-in for the UTS runtime's JSON, handing on to fastjson. */
package io.dcloud.uts;

public final class JSON {
    public static String stringify(Object value) { return com.alibaba.fastjson.JSON.toJSONString(value); }
}
