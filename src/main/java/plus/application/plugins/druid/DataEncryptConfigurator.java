/*
 * Loads encryption settings into process-wide static state. Global switches for SQL display and
 * caching come from Properties. Each datasource's YAML is read from a resource, a stream or bytes.
 * "${name}" placeholders in the YAML are filled from the environment first and then from the
 * stored properties. The YAML is bound to DataEncryptConfig, initialised, and registered in
 * DataEncryptContext under the datasource name. Properties used for placeholders must be set
 * before the YAML is loaded.
 */
package plus.application.plugins.druid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import plus.application.plugins.druid.util.ResourceUtil;

public class DataEncryptConfigurator {
    private static final Logger log = LoggerFactory.getLogger(DataEncryptConfigurator.class);
    /**
     * Static, so every caller in the JVM shares one global config and one placeholder property
     * set.
     */
    private static DataEncryptGlobalConfig global = new DataEncryptGlobalConfig();
    private static Properties properties = new Properties();

    public static void configGlobal(Properties props) {
        // Missing keys default to SQL display on, caching on, initial size 5000 and maximum size
        // 65535; a non-numeric size throws NumberFormatException.
        boolean enableSqlShow = Boolean.parseBoolean(props.getProperty("sql.enableShow", "true"));
        global.setEnableShowSql(enableSqlShow);

        boolean enableCache = Boolean.parseBoolean(props.getProperty("cache.enabled", "true"));
        DataEncryptGlobalConfig.CacheConfig cacheConfig = new DataEncryptGlobalConfig.CacheConfig();
        cacheConfig.setEnabled(enableCache);
        if (enableCache) {
            int initialSize = Integer.parseInt(props.getProperty("cache.initialSize", "5000"));
            int maxSize = Integer.parseInt(props.getProperty("cache.maximumSize", "65535"));

            cacheConfig.setInitialSize(initialSize);
            cacheConfig.setMaximumSize(maxSize);
        }
        global.setCacheConfig(cacheConfig);
    }

    public static void setGlobalConfig(DataEncryptGlobalConfig config) {
        global = config;
    }

    public static Properties getProperties() {
        return properties;
    }

    public static void setGlobalProperties(Properties globalProperties) {
        configGlobal(globalProperties);
    }

    public static void setProperties(Properties properties) {
        DataEncryptConfigurator.properties = properties;
    }

    public static void configGlobal(DataEncryptGlobalConfig config) {
        global = config;
    }

    static DataEncryptGlobalConfig getGlobalConfig() {
        return global;
    }

    public static void configDataSourceYaml(String dsName, String resourcePath) {
        try (InputStream is = readResource(resourcePath)) {
            configDataSourceYaml(dsName, is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A failure in binding or in init() throws before registerDsConfig, so a bad YAML leaves any
     * earlier config for that name in place.
     */
    public static void configDataSourceYaml(String dsName, InputStream is) {
        byte[] newBytes = null;
        try {
            newBytes = resolveProperties(toByteArray(is));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        LoaderOptions loaderOpts = new LoaderOptions();
        // The constructor binds the YAML root to DataEncryptConfig, so top-level keys must match
        // its bean properties such as tables and encryptors.
        Yaml yaml = new Yaml(new Constructor(DataEncryptConfig.class, loaderOpts));
        DataEncryptConfig config = yaml.load(new ByteArrayInputStream(newBytes));
        config.init();
        DataEncryptContext.registDsConfig(dsName, config);
    }

    public static void configDataSourceYaml(String dsName, byte[] bytes) {
        configDataSourceYaml(dsName, new ByteArrayInputStream(bytes));
    }

    /**
     * An instance method, yet it writes the same static registry as the static overloads; an
     * IOException on one entry stops the loop, and entries processed before it stay registered.
     */
    public void setDataSourceYamls(Map<String, String> yamls) {
        for (Map.Entry<String, String> entry : yamls.entrySet()) {
            String dsName = entry.getKey();
            try (InputStream is = readResource(entry.getValue())) {
                configDataSourceYaml(dsName, is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static InputStream readResource(String path) throws IOException {
        URL url = ResourceUtil.getURL(path);
        return url.openStream();
    }

    // 解析变量
    public static byte[] resolveProperties(byte[] bytes) {
        // Uses the platform default charset both here and in getBytes below. The lazy group makes
        // "${a}${b}" yield two separate placeholders rather than one.
        String str = new String(bytes);
        Matcher m = Pattern.compile("\\$\\{(.*?)\\}").matcher(str);
        while (m.find()) {
            // 找到变量
            String propertyPlaceholder = m.group();
            // 取出变量名
            String key = propertyPlaceholder.substring(2, propertyPlaceholder.length() - 1);
            // 从环境变量中读取变量值
            String val = System.getenv(key);
            // Environment variables win over the stored properties; for example, with DB_PWD unset
            // in the environment and the property DB_PWD=secret, "${DB_PWD}" becomes "secret".
            if (val == null) {
                // 环境变量没有的话，从外界的变量中读取值
                val = getProperties().getProperty(key);
            }
            // replace substitutes every occurrence at once, and an unresolved name becomes the
            // literal text null. The matcher keeps scanning the original text, so a repeated
            // placeholder is found again and replaced with nothing further.
            str = str.replace(propertyPlaceholder, val == null ? "null" : val);
        }
        log.debug("resolveProperties finished, length:{}", str.length());
        return str.getBytes();
    }

    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;

        // read returns -1 only at end of stream; each chunk is copied for exactly the n bytes
        // read.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }

        return output.toByteArray();
    }
}
