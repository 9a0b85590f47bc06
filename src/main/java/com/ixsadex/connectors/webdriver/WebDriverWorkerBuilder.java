/*
 * Fluent builder that collects a config and a cookie store and turns them into one concrete
 * worker, Chrome or PhantomJS.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.webdriver.chrome.ChromeWorker;
import com.ixsadex.connectors.webdriver.phantomjs.PhantomJSWorker;

import org.apache.http.impl.client.BasicCookieStore;

public class WebDriverWorkerBuilder {

    private WebDriverWorkerConfig config;
    private BasicCookieStore cookieStore;

    public static WebDriverWorkerBuilder builder() {
        return new WebDriverWorkerBuilder();
    }

    public WebDriverWorkerBuilder withConfig(WebDriverWorkerConfig config) {
        this.config = config;
        return this;
    }

    public WebDriverWorkerBuilder withCookieStore(BasicCookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }

    /**
     * config must be set first, or isChrome() fails on null. A false isChrome flag, the config
     * default, selects PhantomJS. The cookie store is passed through as given, including null.
     */
    public WebDriverWorker build() {
        WebDriverWorker worker;
        if (config.isChrome()) {
            worker = new ChromeWorker(config, cookieStore);
        } else {
            worker = new PhantomJSWorker(config, cookieStore);
        }
        return worker;
    }
}
