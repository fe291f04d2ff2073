/*
 * Tests DynamicQueryParamInvocationHandler together with DynamicQueryParamRequestFilter. One local
 * SignInStandIn server and one client are shared by all tests. The Authorization header is
 * obtained once by impersonation before the tests run, and a request filter adds it to every
 * request. The server echoes the path and raw query of each GET, so the tests compare the exact
 * URL that was built. They check that dynamic parameters follow the declared ones in map order and
 * are encoded, and that each kind of misuse is refused.
 */
package net.dalverix.api.internal.client.resteasy.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MediaType;

import net.dalverix.api.internal.client.auth.ServiceUserImpersonator;
import net.dalverix.stub.SignInStandIn;

import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicQueryParamTest {

    private static final String EMAIL = "alice@example.com";

    private static SignInStandIn standIn;

    private static Client client;

    private static Items items;

    @Path("/items")
    @Produces(MediaType.TEXT_PLAIN)
    public interface Items {

        @GET
        String find(@BeanParam Query query);

        /**
         * Two bean parameters in one call, used to test both having the same dynamic key.
         */
        @GET
        String findBoth(@BeanParam Query first, @BeanParam Query second);

        @GET
        String findNotAMap(@BeanParam NotAMap query);

        /**
         * A Query sent as the request entity instead of as a bean parameter.
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        String post(Query query);
    }

    public static class Query {

        @QueryParam("status")
        private final String status;

        @DynamicQueryParam
        private final Map<String, String> filters;

        Query(final String status, final Map<String, String> filters) {
            this.status = status;
            this.filters = filters;
        }
    }

    /**
     * Two annotated maps in one bean, both holding the key "k".
     */
    public static class TwoMaps extends Query {

        @DynamicQueryParam
        private final Map<String, String> more = Collections.singletonMap("k", "2");

        TwoMaps() {
            super(null, Collections.singletonMap("k", "1"));
        }
    }

    /**
     * The annotation is placed on a String instead of a Map.
     */
    public static class NotAMap {

        @DynamicQueryParam
        private final String filters = "k=1";
    }

    @BeforeAll
    static void startStandInAndClient() throws Exception {
        standIn = new SignInStandIn(0, SignInStandIn.DEFAULT_IDENTIFIER, SignInStandIn.DEFAULT_SECRET, 300, 600,
            new PrintStream(new ByteArrayOutputStream()));
        final String host = "localhost:" + standIn.getPort();
        final String authorization;
        // The impersonator is closed once the header is obtained; the token stays valid on the
        // server for 300 seconds.
        try (ServiceUserImpersonator impersonator = new ServiceUserImpersonator(SignInStandIn.DEFAULT_IDENTIFIER,
            SignInStandIn.DEFAULT_SECRET, host, host)) {
            authorization = impersonator.getAccessTokenHeader(EMAIL);
        }
        client = ClientBuilder.newBuilder()
            .register(new DynamicQueryParamRequestFilter())
            .register((ClientRequestFilter) request -> request.getHeaders().putSingle("Authorization", authorization))
            .build();
        // The fragment stays on the URL the filter sees, so the parameters must go before it.
        final Items resteasyProxy = ((ResteasyWebTarget) client.target("https://" + host + "/#top")).proxy(Items.class);
        items = (Items) Proxy.newProxyInstance(Items.class.getClassLoader(), new Class<?>[] {Items.class},
            new DynamicQueryParamInvocationHandler(Proxy.getInvocationHandler(resteasyProxy)));
    }

    @AfterAll
    static void stop() {
        client.close();
        standIn.stop();
    }

    @Test
    void dynamicParametersFollowDeclaredOnesEncodedAndInOrder() {
        final Map<String, String> filters = new LinkedHashMap<>();
        filters.put("z", "1");
        filters.put("a b", "c&d");
        filters.put("empty", null);
        // The declared status comes first, then the map entries in insertion order. "a b" is
        // encoded as a+b, "c&d" as c%26d, and a null value gives "empty=".
        assertEquals("user " + EMAIL + " GET /items?status=open&z=1&a+b=c%26d&empty=", items.find(new Query("open", filters)));
    }

    @Test
    void misuseIsRefusedAndLeavesNothingForTheNextCall() {
        // A dynamic key equal to the declared query parameter "status" fails inside the client, so
        // the IllegalArgumentException arrives wrapped in a ProcessingException.
        final ProcessingException collision = assertThrows(ProcessingException.class,
            () -> items.find(new Query("open", Collections.singletonMap("status", "closed"))));
        assertInstanceOf(IllegalArgumentException.class, collision.getCause());
        // With a null status and a null map the URL is bare, which proves that nothing from the
        // refused call carried over.
        assertEquals("user " + EMAIL + " GET /items", items.find(new Query(null, null)));

        final Query sameKey = new Query(null, Collections.singletonMap("k", "2"));
        // The remaining misuses throw IllegalStateException directly, unwrapped: two annotated
        // maps in one bean, two beans that share key k, an annotated field that is not a Map, and
        // an annotated map in a request entity.
        assertThrows(IllegalStateException.class, () -> items.find(new TwoMaps()));
        assertThrows(IllegalStateException.class, () -> items.findBoth(new Query(null, Collections.singletonMap("k", "1")), sameKey));
        assertThrows(IllegalStateException.class, () -> items.findNotAMap(new NotAMap()));
        assertThrows(IllegalStateException.class, () -> items.post(sameKey));
    }
}
