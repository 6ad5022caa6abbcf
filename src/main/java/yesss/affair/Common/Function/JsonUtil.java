/*
 * Serializes and deserializes objects through one shared Jackson ObjectMapper that is configured
 * once, when the class loads.
 */
package yesss.affair.Common.Function;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Jackson 1.x 的 JSON 转换：公有字段按字段名本身(AffairName、ID、lstAffair…)，getter/setter 按属性名，
 * 日期为 yyyy-MM-dd HH:mm:ss(本地时间)。对方多出的字段忽略(云服务和版本检查的应答由另一程序给出)。
 */
public class JsonUtil {
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // Unknown properties in incoming JSON are skipped instead of aborting the read.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String objectToJson(Object obj) throws IOException {
        return mapper.writeValueAsString(obj);
    }

    public static <T> T jsonToObject(String json, Class<T> cls) throws IOException {
        // Malformed JSON or a type mismatch comes out of Jackson as an IOException subclass.
        return mapper.readValue(json, cls);
    }
}
