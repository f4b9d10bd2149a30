package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Confluence, the host program that loads this plug-in. It builds the host components
 * (Active Objects on an in-memory HSQLDB database, the Velocity renderer, sign-in, UPM, the plugin
 * accessor and the settings manager), reads atlassian-plugin.xml from the classpath and does what it
 * says, and serves it all over HTTP: servlets under /plugins/servlet, web resources under
 * /download/resources, and at / a plain page with the web panels and the web items whose conditions
 * pass. Sign-in is HTTP basic auth: its name is the user (the password is not checked), "admin" is an
 * administrator, and a request without credentials is anonymous.
 */
public class ConfluenceHost {
    public final ActiveObjects ao;
    public final PluginLicenseManager pluginLicenseManager = new PluginLicenseManager();
    public final String baseUrl;
    private final Server server = new Server();
    private final List<Object> components = new ArrayList<>();
    private final TemplateRenderer templateRenderer = new TemplateRenderer();
    private final Map<ContextProvider, String> webPanels = new LinkedHashMap<>();
    private final Map<Element, BaseConfluenceCondition> webItems = new LinkedHashMap<>();
    private final Map<String, String> downloads = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        ConfluenceHost host = new ConfluenceHost(Integer.getInteger("confluence.port", 8090), System.getProperty("confluence.baseUrl"));
        System.out.println("Confluence stand-in started at " + host.baseUrl);
        host.server.join();
    }

    public ConfluenceHost(int port, String baseUrl) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        this.baseUrl = baseUrl != null ? baseUrl : "http://localhost:" + connector.getLocalPort();

        // Tables get only an "AO_" prefix, without the plug-in hash that Confluence's Active
        // Objects puts in every table name, and the data lives in memory for the life of the
        // process.
        ao = new ActiveObjects(EntityManagerBuilder.url("jdbc:hsqldb:mem:confluence").username("SA").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> "AO_" + name))
                .fieldNameConverter(new AtlassianFieldNameConverter()).build());
        SettingsManager settingsManager = new SettingsManager(new Settings(this.baseUrl));
        ContainerManager.register("settingsManager", settingsManager);
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        String pluginKey = plugin.getAttribute("key");
        components.addAll(List.of(ao, pluginLicenseManager, settingsManager, templateRenderer, new UserManager(),
                new LoginUriProvider(), new PermissionManager(), new PluginAccessor(List.of(new Plugin(pluginKey, true)))));

        ServletContextHandler context = new ServletContextHandler();
        for (Element entity : elements(plugin, "entity")) {
            @SuppressWarnings("unchecked")
            Class<? extends RawEntity<?>> type = (Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim());
            ao.migrate(type);
        }
        for (Element servlet : elements(plugin, "servlet")) {
            context.addServlet(new ServletHolder((Servlet) create(servlet.getAttribute("class"))),
                    "/plugins/servlet" + text(servlet, "url-pattern"));
        }
        for (Element webResource : elements(plugin, "web-resource")) {
            for (Element resource : elements(webResource, "resource")) {
                downloads.put("/download/resources/" + pluginKey + ":" + webResource.getAttribute("key") + "/"
                        + resource.getAttribute("name"), resource.getAttribute("location"));
            }
        }
        for (Element webPanel : elements(plugin, "web-panel")) {
            ContextProvider provider = (ContextProvider) create(elements(webPanel, "context-provider").get(0).getAttribute("class"));
            // Each provider is initialised with an empty map, so param elements in the descriptor
            // never reach it, while Confluence passes the module's params to init.
            provider.init(new HashMap<>());
            webPanels.put(provider, elements(webPanel, "resource").get(0).getAttribute("location"));
        }
        for (Element webItem : elements(plugin, "web-item")) {
            List<Element> condition = elements(webItem, "condition");
            // No init step runs on a condition here, so its descriptor params are ignored, whereas
            // Confluence initialises each condition with them.
            webItems.put(webItem, condition.isEmpty() ? null : (BaseConfluenceCondition) create(condition.get(0).getAttribute("class")));
        }

        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/html");
                resp.getWriter().write(page());
            }
        }), "");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String location = downloads.get(req.getRequestURI());
                if (location == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                resp.setContentType(location.endsWith(".js") ? "application/javascript" : "text/css");
                try (InputStream in = getClass().getResourceAsStream("/" + location)) {
                    in.transferTo(resp.getOutputStream());
                }
            }
        }), "/download/resources/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // An anonymous request gets a 401 basic-auth challenge instead of Confluence's
                // login form; a signed-in one is sent straight on to os_destination, or to the
                // base URL without it.
                if (AuthenticatedUserThreadLocal.get() == null) {
                    resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                } else {
                    resp.sendRedirect(Objects.requireNonNullElse(req.getParameter("os_destination"), ConfluenceHost.this.baseUrl));
                }
            }
        }), "/login.action");

        HandlerWrapper signIn = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
                AuthenticatedUserThreadLocal.set(user(req.getHeader("Authorization")));
                StaticHttpContext.setRequest(req);
                try {
                    super.handle(target, baseRequest, req, resp);
                } finally {
                    AuthenticatedUserThreadLocal.set(null);
                    StaticHttpContext.setRequest(null);
                }
            }
        };
        signIn.setHandler(context);
        server.setHandler(signIn);
        server.start();
    }

    private String page() throws IOException {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Confluence</title></head><body>\n");
        for (Map.Entry<ContextProvider, String> webPanel : webPanels.entrySet()) {
            StringWriter out = new StringWriter();
            // Every panel starts from an empty context, whereas Confluence hands in the context of
            // the page being rendered.
            templateRenderer.render(webPanel.getValue(), webPanel.getKey().getContextMap(new HashMap<>()), out);
            page.append(out);
        }
        page.append("<ul>\n");
        for (Map.Entry<Element, BaseConfluenceCondition> webItem : webItems.entrySet()) {
            // Conditions receive a null context here, whereas Confluence passes a
            // WebInterfaceContext for the current page.
            if (webItem.getValue() == null || webItem.getValue().shouldDisplay(null)) {
                Element link = elements(webItem.getKey(), "link").get(0);
                page.append("<li data-section=\"").append(webItem.getKey().getAttribute("section")).append("\"><a id=\"")
                        .append(link.getAttribute("linkId")).append("\" href=\"").append(link.getTextContent().trim()).append("\">")
                        .append(text(webItem.getKey(), "label")).append("</a></li>\n");
            }
        }
        page.append("</ul>\n");
        for (String download : downloads.keySet()) {
            // Every web resource is listed on every page, while Confluence adds only the resources
            // a page requires.
            page.append("<script src=\"").append(download).append("\"></script>\n");
        }
        return page.append("</body></html>\n").toString();
    }

    private Object create(String className) throws ReflectiveOperationException {
        // Modules are built from the first public constructor, each parameter taking a component
        // of a matching type; a parameter that no component fits gets null, where Confluence's
        // Spring wiring would refuse to create the module.
        Constructor<?> constructor = Class.forName(className).getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            for (Object component : components) {
                if (types[i].isInstance(component)) {
                    args[i] = component;
                }
            }
        }
        return constructor.newInstance(args);
    }

    private static ConfluenceUser user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String name = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
        return name.isEmpty() ? null : new ConfluenceUser(name);
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        return elements(parent, tag).get(0).getTextContent().trim();
    }
}
