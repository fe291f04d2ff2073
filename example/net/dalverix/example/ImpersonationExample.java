/*
 * Runs one impersonated request from the command line. It reads a host, an email and any number of
 * key=value filters, and gets an Authorization header by impersonating that email through a
 * ServiceUserImpersonator that has a fresh cache. It then builds a JAX-RS client with
 * DynamicQueryParamRequestFilter registered and creates a RESTEasy proxy for Tickets. The proxy's
 * invocation handler is wrapped in a DynamicQueryParamInvocationHandler, so the filters map
 * travels as query parameters when list is called with the header and the query.
 */
package net.dalverix.example;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import net.dalverix.api.internal.client.auth.ImpersonationCache;
import net.dalverix.api.internal.client.auth.ServiceUserImpersonator;
import net.dalverix.api.internal.client.resteasy.ext.DynamicQueryParam;
import net.dalverix.api.internal.client.resteasy.ext.DynamicQueryParamInvocationHandler;
import net.dalverix.api.internal.client.resteasy.ext.DynamicQueryParamRequestFilter;

import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

/**
 * The library's caller: impersonates a user, then lists that user's tickets through a RESTEasy
 * proxy with dynamic query parameters.
 *
 * <p>Arguments: HOST (both the API and the SSO host), EMAIL, then any number of key=value filters.
 */
public final class ImpersonationExample {

    /**
     * The stand-in's default service user.
     */
    private static final String SERVICE_USER = "service-user";

    private static final String SERVICE_SECRET = "service-secret";

    public interface Tickets {

        @GET
        @Path("/api/tickets")
        @Produces(MediaType.TEXT_PLAIN)
        String list(@HeaderParam("Authorization") String authorization, @BeanParam TicketQuery query);
    }

    public static class TicketQuery {

        /**
         * Declared parameter, always sent as view=summary unless changed.
         */
        @QueryParam("view")
        private String view = "summary";

        /**
         * A LinkedHashMap keeps the order in which main adds the filters, and the dynamic
         * parameters follow that order on the URL.
         */
        @DynamicQueryParam
        private Map<String, String> filters = new LinkedHashMap<>();
    }

    public static void main(final String[] args) throws IOException {
        final String host = args[0];
        final String email = args[1];
        final TicketQuery query = new TicketQuery();
        // Index 2 skips the host and email arguments.
        for (int i = 2; i < args.length; i++) {
            // The split limit of 2 keeps any later '=' in the value: "status=a=b" gives key status
            // and value "a=b". An argument with no '=', such as "open", gives key "open" and an
            // empty value.
            final String[] pair = args[i].split("=", 2);
            query.filters.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        // The host is passed twice, as both the API host and the SSO host. Try-with-resources
        // closes the impersonator after the call.
        try (ServiceUserImpersonator impersonator =
                 new ServiceUserImpersonator(SERVICE_USER, SERVICE_SECRET, host, host, new ImpersonationCache())) {
            // A random UUID goes with the impersonation request as its request id.
            final String header = impersonator.getAccessTokenHeader(email, UUID.randomUUID().toString());
            System.out.println("Authorization: " + header);

            final Client client = ClientBuilder.newBuilder().register(new DynamicQueryParamRequestFilter()).build();
            try {
                final Tickets resteasyProxy = ((ResteasyWebTarget) client.target("https://" + host)).proxy(Tickets.class);
                // Calls on this proxy pass through DynamicQueryParamInvocationHandler first, which
                // then delegates to the RESTEasy proxy's own handler.
                final Tickets tickets = (Tickets) Proxy.newProxyInstance(Tickets.class.getClassLoader(),
                    new Class<?>[] {Tickets.class},
                    new DynamicQueryParamInvocationHandler(Proxy.getInvocationHandler(resteasyProxy)));
                System.out.println(tickets.list(header, query));
            } finally {
                // The client is closed even when the call throws.
                client.close();
            }
        }
    }
}
