/*
 * Turns a location string into a URL and throws FileNotFoundException when the named class path
 * resource or file is absent. Strings with a recognised scheme, such as file: or http:, are
 * returned as URLs without checking that the target exists.
 */
package plus.application.plugins.druid.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 资源定位：classpath: 前缀从类路径读取，其余先按 URL 解析，再按文件路径解析。
 */
public class ResourceUtil {
    private static final String CLASSPATH_PREFIX = "classpath:";

    private ResourceUtil() {
    }

    public static URL getURL(String path) throws IOException {
        if (path.startsWith(CLASSPATH_PREFIX)) {
            String name = path.substring(CLASSPATH_PREFIX.length());
            // ClassLoader.getResource takes names without a leading slash, so "classpath:/a.yml"
            // and "classpath:a.yml" resolve to the same resource.
            name = name.startsWith("/") ? name.substring(1) : name;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Prefers the thread's context class loader and falls back to this class's own loader
            // when the thread has none.
            URL url = (loader == null ? ResourceUtil.class.getClassLoader() : loader).getResource(name);
            if (url == null) {
                throw new FileNotFoundException("class path resource [" + name + "] does not exist");
            }
            return url;
        }
        try {
            return new URL(path);
        } catch (MalformedURLException e) {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException("file [" + path + "] does not exist");
            }
            return file.toURI().toURL();
        }
    }
}
