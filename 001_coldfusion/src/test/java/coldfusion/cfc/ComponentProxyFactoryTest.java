/*
 * Tests ComponentProxyFactory against small .cfc sources written into a temporary folder before
 * each test, with a page context rooted at that folder. Components are asked for by dotted name,
 * by bare name plus an import list, or through a property map holding an already loaded proxy. The
 * tests check the function sets, the full names and the metadata, and which components the factory
 * refuses to create.
 */
package coldfusion.cfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentProxyFactoryTest {

    @TempDir
    Path dir;
    NeoPageContext pc;

    @BeforeEach
    void writeComponents() throws Exception {
        // The commented-out function must not be picked up, so only label is expected.
        write("app/Widget.cfc", "component {\n  // function commented() {}\n  public string function label(a, b) { return \"w\"; }\n}");
        write("lib/Helper.cfc", "component { function help() {} }");
        write("app/Shape.cfc", "interface {\n  function area();\n  function describe() { return \"shape\"; }\n}");
        // Square names its interface bare, while Full uses the dotted app.Shape; both are expected
        // to end with area and describe.
        write("app/Square.cfc", "component implements=\"Shape\" { function area() { return 4; } }");
        write("app/Full.cfc", "component implements=\"app.Shape\" { function area() {} function describe() {} }");
        write("app/Base.cfc", "abstract component { abstract function size(); }");
        // Broken implements Shape but lacks area, which gives the missing-function error.
        write("app/Broken.cfc", "component implements=\"Shape\" { function other() {} }");
        // Built after the files exist, with the temporary folder as the root that dotted names
        // resolve against.
        pc = new NeoPageContext(dir.toFile());
    }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    private TemplateProxy create(String name, String importList) throws Throwable {
        // The four-argument overload, with null as its last argument; the result is cast to reach
        // the proxy's names and page.
        return (TemplateProxy) ComponentProxyFactory.getProxy(name, pc, importList, null);
    }

    @Test
    void createsComponentsFromFoldersImportsAndInterfaces() throws Throwable {
        assertEquals(Set.of("label"), create("app.Widget", null).getFunctionNames());
        // The bare name is found through the lib.* entry of the comma list, and the full name
        // takes the folder it was found in.
        assertEquals("lib.Helper", create("Helper", "app, lib.*").getFullName());
        assertEquals(Set.of("area", "describe"), create("app.Full", null).getFunctionNames());
        // Square defines only area; describe comes from the body given in Shape.
        assertEquals(Set.of("area", "describe"), create("Square", "app").getFunctionNames());
    }

    @Test
    void refusesAbstractComponentsInterfacesAndMissingFunctionsUnlessTold() throws Throwable {
        assertEquals("Component app.Base is abstract and cannot be created.",
                assertThrows(ApplicationException.class, () -> create("app.Base", null)).getMessage());
        assertEquals("app.Shape is an interface and cannot be created.",
                assertThrows(ApplicationException.class, () -> create("app.Shape", null)).getMessage());
        assertTrue(assertThrows(ApplicationException.class, () -> create("app.Broken", null)).getMessage()
                .contains("does not implement the function area"));
        for (String name : List.of("app.Base", "app.Shape", "app.Broken")) {
            // The seven-argument overload with its three booleans false creates all three without
            // throwing; the loop passes as long as no exception escapes.
            ComponentProxyFactory.getProxy(name, pc, null, null, false, false, false);
        }
        // A name found in no folder of the import list still throws.
        assertThrows(ApplicationException.class, () -> create("app.Nothing", "lib"));
    }

    @Test
    void propertyMapWithLoadedInstanceGivesNewInstanceOfSamePage() throws Throwable {
        TemplateProxy first = create("app.Widget", null);
        // The map supplies the page context, an empty import list and a loaded proxy under
        // CFC_REFERENCE; the name argument plays no part, as the full name checked below shows.
        TemplateProxy copy = (TemplateProxy) new ComponentProxyFactory().getProxy("ignored",
                Map.of("pageContext", pc, "importList", "", ComponentProxyFactory.CFC_REFERENCE, first));
        assertNotSame(first, copy);
        // A new proxy, but sharing the compiled page of the first.
        assertSame(first.page, copy.page);
        assertEquals("app.Widget", copy.getFullName());
    }

    @Test
    void readsMetadataOfComponentsAndInterfaces() throws Throwable {
        // The bare name resolves through the import list as it does for getProxy.
        ComponentProxyFactory.MetaInfo info = ComponentProxyFactory.getMetaInfo("Square", pc, "app");
        assertEquals("app.Square", info.getFullyClassifiedName());
        Map meta = info.getMetadata();
        assertEquals("Square", meta.get("name"));
        assertEquals("component", meta.get("type"));
        // The implements entry keeps the name as written in the source, not the dotted form.
        assertEquals(List.of("Shape"), meta.get("implements"));
        // Compared with toRealPath so that a temporary folder reached through a symbolic link
        // still matches.
        assertEquals(dir.resolve("app/Square.cfc").toRealPath().toString(), meta.get("PATH"));
        Map iface = ComponentProxyFactory.getMetaInfo("app.Shape", pc, null).getMetadata();
        assertEquals("interface", iface.get("type"));
        // An interface lists its functions in the order they are declared.
        assertEquals(List.of("area", "describe"), iface.get("functions"));
        assertThrows(ApplicationException.class, () -> ComponentProxyFactory.getMetaInfo("app.None", pc, null));
    }
}
