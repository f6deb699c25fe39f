/*
 * Loads proxy rules from the first proxy.json on the classpath into a cached list. It picks the
 * rule that matches a request URL and rewrites URLs so they point through this server's proxy
 * path. Each lookup first calls loadLocalProxy, which loads the file once and, when a refresh
 * interval is set, reloads it after the file's timestamp changes. Each JSON entry becomes a
 * ProxyConfigDefault through its setters, matched by key without regard to case, and is kept only
 * if its match expression compiles and its target URI parses. revertUrl builds the outward URL
 * from the global ContextHolder's scheme, host, port and context path, and listReplaceItem turns a
 * rule's replaceDetail JSON into replacement items.
 */
package com.melnelor.common.proxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnelor.common.util.BeanUtil;
import com.melnelor.common.util.IoUtil;
import com.melnelor.common.util.ParseUtil;
import com.melnelor.common.util.ReflectUtil;
import com.melnelor.common.util.StringUtil;
import com.melnelor.common.util.data.ContextHolder;
import com.melnelor.common.util.data.Priority;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service
public class ProxyService implements Priority {
    private Pattern HttpPattern = Pattern.compile("http[s]{0,1}://[^/]{1,}");
    // 代理路径
    protected String proxyPath = "/x";
    // 代理处理器类名称
    protected String processorClassName = ProxyProcessor.class.getName();
    // 本地代理设置列表
    protected List<ProxyConfigDefault> localProxyConfigDefaultList = new CopyOnWriteArrayList<>();
    /**
     * Last-modified time of proxy.json at the last load; it is -1 until a load reads it, and it
     * stays -1 when the resource cannot be opened as a file.
     */
    protected long localProxyConfigModified = -1;
    /**
     * Resolves classpath*: patterns, which search every classpath root rather than only the first.
     */
    PathMatchingResourcePatternResolver pathResolver = new PathMatchingResourcePatternResolver();
    /**
     * Held while the list is filled from proxy.json. loadLocalProxy is synchronized, so the loaded
     * flag and the list change together.
     */
    Object lock = new Object();
    /**
     * Set once a load attempt finishes, even a failed one, so a bad file is not reread on every
     * request.
     */
    boolean loaded = false;
    /**
     * Time in milliseconds of the last refresh check; together with refreshInterval it limits file
     * checks to one per interval.
     */
    long lastLoadedTime = -1;


    /**
     * Interval in milliseconds, compared against Calendar time; the default -1 turns off
     * rechecking, so the file is read only once.
     */
    @Value("${dist.proxy.refreshInterval:-1}")
    private int refreshInterval = -1;


    public String getProxyPath() {
        return proxyPath;
    }

    public void setProxyPath(String proxyPath) {
        this.proxyPath = proxyPath;
    }

    public String getProcessorClassName() {
        return processorClassName;
    }

    public void setProcessorClassName(String processorClassName) {
        this.processorClassName = processorClassName;
    }

    /**
     * 给定一个请求地址，获取其代理设置信息
     *
     * @param requestUrl：请求地址
     * @return
     */
    public ProxyConfigDefault getProxyConfig(String requestUrl, HttpServletRequest request) {
        // 本地配置，静态加载和缓存
        loadLocalProxy();
        // 获取匹配的配置
        return getProxyConfig(localProxyConfigDefaultList, requestUrl, request);
    }

    /**
     * 根据URL和REQUST对象获取代理配置信息
     *
     * @param proxyConfigDefaultList
     * @param requestUrl
     * @param request
     * @return
     */
    protected ProxyConfigDefault getProxyConfig(List<ProxyConfigDefault> proxyConfigDefaultList, String requestUrl, HttpServletRequest request) {
        // Returns the first matching entry in list order, so earlier proxy.json entries take
        // precedence.
        for (ProxyConfigDefault proxyConfigDefault : proxyConfigDefaultList) {
            if (!proxyConfigDefault.matched(requestUrl)) {
                continue;
            }
            // 匹配原始链接
            if (HttpPattern.matcher(requestUrl).find()) {
                // An absolute URL must also contain the proxy path followed by the matched part
                // (for example "/x" + "/api"); otherwise the next entry is tried.
                if (requestUrl.indexOf(proxyPath + proxyConfigDefault.matchedPath(requestUrl)) > -1) {
                    return proxyConfigDefault;
                }
            } else {
                // A relative URL is accepted on the matcher result alone.
                return proxyConfigDefault;
            }
        }
        // Null when no entry matches; revertUrl then returns the URL unchanged.
        return null;
    }

    /**
     * Constant priority 0, required by the Priority interface.
     */
    public int getPriority() {
        return 0;
    }

    /**
     * Returns only the first proxy.json found; it returns null when none exists or when the lookup
     * throws, which is logged.
     */
    private Resource getResource() {
        Resource[] resources = null;
        try {
            resources = pathResolver.getResources("classpath*:proxy.json");
        } catch (IOException e1) {
            ProxyProcessor.logger.info("proxy.json load error!", e1);
        }
        if (resources != null && resources.length > 0) {
            return resources[0];
        }
        return null;
    }

    /**
     * 加载本地代理配置数据
     * localProxyConfigDefaultList包含代理配置的list对象集合，多线程
     */
    protected synchronized void loadLocalProxy() {
        if (loaded) {
            // Example: with refreshInterval 60000 and lastLoadedTime T, a call at T+30000 skips
            // the check, while a call at T+70000 compares timestamps.
            if (refreshInterval > -1 && Calendar.getInstance().getTimeInMillis() > lastLoadedTime + refreshInterval) {
                Resource resource = getResource();
                if (resource != null && resource.exists()) {
                    try {
                        // getFile throws for resources not on the file system, such as those
                        // inside a jar; the exception is logged and the cached list is kept.
                        File file = resource.getFile();
                        if (file != null && file.exists()) {
                            // Only a changed timestamp forces a reload; clearing the list and
                            // resetting loaded here lets the block below refill it.
                            if (file.lastModified() != localProxyConfigModified) {
                                loaded = false;
                                localProxyConfigDefaultList.clear();
                            }
                        }
                    } catch (Exception e) {
                        ProxyProcessor.logger.info("proxy.json load error!", e);
                    }
                } else {
                    localProxyConfigDefaultList.clear();
                }
                // Updated after every check, even when nothing changed, so the next check waits a
                // full interval.
                lastLoadedTime = Calendar.getInstance().getTimeInMillis();
            }
        }
        if (!loaded) {
            Resource resource = getResource();
            synchronized (lock) {
                if (resource != null && resource.exists()) {
                    try {
                        File file = resource.getFile();
                        if (file != null && file.exists()) {
                            // Recorded before parsing, so a file that fails to parse is not
                            // retried until its timestamp changes.
                            localProxyConfigModified = file.lastModified();
                        }
                    } catch (IOException e) {
                    }
                    InputStream inputStream = null;
                    try {
                        inputStream = resource.getInputStream();
                        String text = IoUtil.readText(inputStream);
                        // An empty file leaves the list empty without an error.
                        if (text != null && text.length() > 0) {
                            JSONArray ja = JSONArray.parseArray(text);
                            List<ProxyConfigDefault> list = load(ja);
                            // addAll appends, so the list must already be empty; the first load
                            // starts from an empty list and later reloads clear it above.
                            localProxyConfigDefaultList.addAll(list);
                        }
                    } catch (Exception e) {
                        ProxyProcessor.logger.info("proxy.json load error!", e);
                    } finally {
                        // 关闭输入流
                        IoUtil.closeQuietly(inputStream);
                    }
                }
                // Set even when the file is missing or unreadable.
                loaded = true;
            }
        }
    }

    // region 静态加载代理配置


    // 缓存配置类的设置方法
    private static Map<String, Method> ProxyConfigClassMethodMap = null;

    /**
     * Builds the setter map lazily on first use and caches it in a static field shared by all
     * instances.
     */
    private static Map<String, Method> getProxyConfigClassMethod() {
        if (ProxyConfigClassMethodMap == null) {
            Method[] methods = ProxyConfigDefault.class.getMethods();
            Map<String, Method> methodMap = new HashMap<>();
            for (Method method : methods) {
                if (ReflectUtil.isSetMethod(method)) {
                    // The key is the setter name without "set", lowercased; for example
                    // setTargetUri becomes "targeturi", and setters whose names differ only in
                    // case, or overloads, collapse to one entry.
                    String name = method.getName().substring(3).toLowerCase();
                    methodMap.put(name, method);
                }
            }
            ProxyConfigClassMethodMap = methodMap;
        }
        return ProxyConfigClassMethodMap;
    }

    /**
     * 加载代理设置JSON字符串
     *
     * @param ja：代理设置JSONArray
     * @return
     */
    private List<ProxyConfigDefault> load(JSONArray ja) {
        List<ProxyConfigDefault> proxyConfigDefaultList = new ArrayList<>();
        // Entries that fail isValid are dropped rather than failing the whole file.
        for (int i = 0; i < ja.size(); i++) {
            ProxyConfigDefault proxyConfigDefault = load(ja.getJSONObject(i));
            if (proxyConfigDefault != null) {
                proxyConfigDefaultList.add(proxyConfigDefault);
            }
        }
        return proxyConfigDefaultList;
    }

    /**
     * 加载代理设置JSONObject
     *
     * @param jo：单个代理设置JSONObject
     * @return
     */
    private ProxyConfigDefault load(JSONObject jo) {
        ProxyConfigDefault proxyConfigDefault = new ProxyConfigDefault();
        setValue(proxyConfigDefault, jo);
        if (!isValid(proxyConfigDefault)) {
            proxyConfigDefault = null;
        }
        return proxyConfigDefault;
    }

    /**
     * 设置JSONObject值
     *
     * @param proxyConfigDefault：代理配置对象
     * @param jo：代理JSONObject对象
     */
    private void setValue(ProxyConfigDefault proxyConfigDefault, JSONObject jo) {
        if (proxyConfigDefault == null || jo == null) {
            return;
        }
        Map<String, Method> methodMap = getProxyConfigClassMethod();
        for (String key : jo.keySet()) {
            // Keys are matched ignoring case, and keys with no matching setter are skipped.
            if (!methodMap.containsKey(key.toLowerCase())) {
                continue;
            }
            Method method = methodMap.get(key.toLowerCase());
            Object value = jo.get(key);
            // Converts the raw JSON value to the setter's first parameter type, looked up by class
            // name.
            value = ParseUtil.parseValue(value, method.getParameterTypes()[0].getName());
            try {
                // A failing setter is logged, and the remaining keys are still applied.
                method.invoke(proxyConfigDefault, value);
            } catch (Exception e) {
                ProxyProcessor.logger.info("[" + key + ":" + value + "] set failure!", e);
            }
        }

    }

    // endregion

    /**
     * 设置代理配置JSONObject对象值
     *
     * @param proxyConfigDefault：代理配置对象
     * @param jsonString：代理配置JSONObject字符串
     */
    protected void setValue(ProxyConfigDefault proxyConfigDefault, String jsonString) {
        // Blank input leaves the config untouched, and malformed JSON is logged instead of thrown.
        if (StringUtil.isBlank(jsonString)) {
            return;
        }
        try {
            JSONObject json = JSONObject.parseObject(jsonString);
            setValue(proxyConfigDefault, json);
        } catch (Exception e) {
            ProxyProcessor.logger.info("[jsonString:" + jsonString + "] is invalid!", e);
        }
    }

    /**
     * 是否合法的代理配置
     *
     * @param proxyConfigDefault
     * @return
     */
    protected boolean isValid(ProxyConfigDefault proxyConfigDefault) {
        try {
            // Pattern.compile rejects null as well as bad syntax, so an entry without matchExpr is
            // invalid.
            Pattern.compile(proxyConfigDefault.getMatchExpr());
        } catch (Exception e) {
            ProxyProcessor.logger.info("[matchExpr:" + proxyConfigDefault.getMatchExpr() + "] is invalid!", e);
            return false;
        }
        try {
            // new URI also throws on null, so targetUri is required too; only its syntax is
            // checked.
            new URI(proxyConfigDefault.getTargetUri());
        } catch (Exception e) {
            ProxyProcessor.logger.info("[targetUri:" + proxyConfigDefault.getTargetUri() + "] is invalid!", e);
            return false;
        }
        return true;
    }

    /**
     * 查找匹配的代理配置并转换地址
     *
     * @param proxyUrl
     * @return
     */

    public String revertUrl(String proxyUrl) {
        // Passes a null request, so matching uses the URL alone.
        ProxyConfigDefault proxyConfigDefault = getProxyConfig(proxyUrl, null);
        return revertUrl(proxyConfigDefault, proxyUrl);
    }

    /**
     * 将被代理的URL地址转换为代理地址
     *
     * @param proxyConfigDefault
     * @param proxyUrl
     * @return
     */
    public String revertUrl(ProxyConfigDefault proxyConfigDefault, String proxyUrl) {
        if (proxyConfigDefault != null) {
            ContextHolder holder = BeanUtil.getGlobalContextHolder();
            String matchedPart = proxyConfigDefault.matchedPath(proxyUrl);
            String matchedPath = proxyPath + matchedPart;
            StringBuffer sb = new StringBuffer();
            sb.append(holder.getServerScheme());
            sb.append("://");
            // User info is copied only when '@' appears after the first character and the URL
            // parses; on a parse failure the stack trace is printed and the user info is left out.
            if (proxyUrl.indexOf("@") > 0) {
                try {
                    URI uri = new URI(proxyUrl);
                    if (StringUtil.isNotEmpty(uri.getUserInfo())) {
                        sb.append(uri.getUserInfo());
                        sb.append("@");
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            }
            sb.append(holder.getServerHost());
            sb.append(":");
            // The port is always written, even when it is the scheme's default.
            sb.append(holder.getServerPort());
            sb.append(holder.getContextPath());
            sb.append(matchedPath);
            // Keeps everything after the first occurrence of matchedPath, or of the matched text when
            // the URL has no proxy path, including the query string.
            int index = proxyUrl.indexOf(matchedPath);
            sb.append(index > -1 ? proxyUrl.substring(index + matchedPath.length())
                : proxyUrl.substring(proxyUrl.indexOf(matchedPart) + matchedPart.length()));
            proxyUrl = sb.toString();
        }
        return proxyUrl;
    }

    /**
     * 验证 原始地址路径，获取授权过后的地址路径
     *
     * @param proxyConfigDefault 匹配项
     * @param request            请求对象
     * @param proxyUri           原始匹配路径
     * @return 授权过后的路径
     */
    public String authorize(ProxyConfigDefault proxyConfigDefault, HttpServletRequest request, String proxyUri) {
        // Returns the path unchanged; a subclass can override this public method to alter it.
        return proxyUri;
    }

    /**
     * Leaves the outgoing request untouched unless overridden.
     */
    public void authorize(ProxyConfigDefault proxyConfigDefault, HttpServletRequest request, HttpRequest proxyRequest) {

    }

    /**
     * 代理设置的内容替换项
     *
     * @param proxyConfigDefault
     * @return
     */
    public List<ProxyReplaceItem> listReplaceItem(ProxyConfigDefault proxyConfigDefault) {
        List<ProxyReplaceItem> list = new ArrayList<>();
        // A null config or a blank replaceDetail yields an empty list, never null.
        if (proxyConfigDefault != null && StringUtil.isNotBlank(proxyConfigDefault.getReplaceDetail())) {
            // Malformed replaceDetail JSON is not caught here, so the parse exception reaches the
            // caller.
            JSONArray ja = JSONArray.parseArray(proxyConfigDefault.getReplaceDetail());
            for (int i = 0; i < ja.size(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                ProxyReplaceItem pri = new ProxyReplaceItem();
                pri.setType(jo.getString("type"));
                // action is set only when present, so the item keeps its own default otherwise; a
                // missing type, matchExpr, replaceRegex or replaceContent comes through as null.
                if (jo.containsKey("action")) {
                    pri.setAction(jo.getString("action"));
                }
                pri.setMatchExpr(jo.getString("matchExpr"));
                pri.setReplaceRegex(jo.getString("replaceRegex"));
                pri.setReplaceContent(jo.getString("replaceContent"));
                list.add(pri);
            }
        }
        return list;
    }
}
