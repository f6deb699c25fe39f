/*
 * Adds property sources to the Spring environment at startup from classpath resources under every
 * default directory. postProcessEnvironment scans default/application.* first and then everything
 * beneath default/config. loadConfig sends each file to the properties or YAML loader according to
 * its extension and skips files with other extensions. Each source is appended with addLast, so it
 * ranks below every source already present and below those added earlier in the scan.
 */
package com.melnelor.common.base.env;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class DistEnvironmentPostProcessor implements EnvironmentPostProcessor {
    static String typeProp = ".properties";
    static String typeYaml = ".yaml";
    static String typeYml = ".yml";

    PathMatchingResourcePatternResolver pathResolver = new PathMatchingResourcePatternResolver();
    YamlPropertySourceLoader yamlLoader = new YamlPropertySourceLoader();

    /**
     * The classpath*: prefix makes the resolver search every classpath root, including jars,
     * rather than only the first match.
     */
    String appCfg = "classpath*:default";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // 加载配置文件
        loadConfig(environment, "/application.*");
        // Runs after the application.* pass, so when a key appears in both, the value from the
        // application files wins over the config files.
        loadConfig(environment, "/config/**");
    }

    /**
     * 加载配置文件
     *
     * @param environment
     * @param path
     */
    private void loadConfig(ConfigurableEnvironment environment, String path) {
        try {
            Resource[] resources = pathResolver.getResources(appCfg + path);
            if (resources != null) {
                for (Resource resource : resources) {
                    if (resource.getFilename() != null) {
                        // Matching ignores case, so a file named APP.YML is also loaded.
                        if (resource.getFilename().toLowerCase().endsWith(typeProp)) {
                            loadProperties(environment, resource);
                        } else if (resource.getFilename().toLowerCase().endsWith(typeYaml)) {
                            loadYaml(environment, resource);
                        } else if (resource.getFilename().toLowerCase().endsWith(typeYml)) {
                            loadYaml(environment, resource);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IO failure while scanning stops startup with an unchecked exception.
            throw new RuntimeException(e);
        }

    }

    /**
     * 加载yaml配置文件
     *
     * @param environment
     * @param resource
     */
    private void loadYaml(ConfigurableEnvironment environment, Resource resource) {
        if (!resource.exists()) {
            throw new IllegalArgumentException("Resource " + resource + " does not exist");
        }

        try {
            List<PropertySource<?>> propertySources = yamlLoader.load(resource.toString(), resource);
            // 空文件没有文档，跳过
            if (!propertySources.isEmpty()) {
                // Only the first YAML document is kept; further documents separated by --- in the
                // same file are not added.
                environment.getPropertySources().addLast(propertySources.get(0));
            }
        } catch (IOException ex) {
            throw new IllegalStateException("加载配置文件失败" + resource, ex);
        }
    }

    /**
     * 加载properties配置文件
     *
     * @param environment
     * @param resource
     */
    private void loadProperties(ConfigurableEnvironment environment, Resource resource) {
        if (!resource.exists()) {
            throw new IllegalArgumentException("Resource " + resource + " does not exist");
        }

        // Try-with-resources closes the stream even when Properties.load fails.
        try (InputStream inputStream = resource.getInputStream()) {
            Properties properties = new Properties();
            properties.load(inputStream);
            PropertySource<?> propertySource = new PropertiesPropertySource(resource.toString(), properties);
            environment.getPropertySources().addLast(propertySource);
        } catch (IOException ex) {
            throw new IllegalStateException("加载配置文件失败" + resource, ex);
        }
    }


}
