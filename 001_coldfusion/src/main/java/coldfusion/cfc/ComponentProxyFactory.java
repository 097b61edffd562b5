/*
 * Resolves a component name, or an existing component instance, into a TemplateProxy that can be
 * invoked, and reads component metadata without building a proxy. The map-based getProxy pulls the
 * page context, the referencing component and the import list out of a property map and hands them
 * to the static overload, which does the work. Name lookup goes through
 * TemplateProxyFactory.getTemplateFileHelper, whose result carries the component file at index 0
 * and its full name at index 1. Resolution, the abstract and interface checks, and default
 * interface method setup then follow in that order.
 */
package coldfusion.cfc;

import coldfusion.runtime.ComponentRuntimeExceptions;
import coldfusion.runtime.InterfaceRuntimeExceptions;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ProxyFactory;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.util.TemplateProxyUtil;

import java.io.File;
import java.util.Map;

public class ComponentProxyFactory extends ProxyFactory
{
    /**
     * Property map key under which the referencing component is passed to getProxy.
     */
    public static final String CFC_REFERENCE = "cfcReference";
    /**
     * Gets Invokable instance for a specified component.
     */
    public static Invokable getProxy(final String cfc, final NeoPageContext referencingPageContext, final String importList,
			final TemplateProxy cfcThis) throws Throwable {
        // Turns every check on: creating an abstract component or an interface throws, and
        // otherwise the declared interface implementations are verified.
        return getProxy(cfc, referencingPageContext, importList, cfcThis, true, true, true);
    }
    
    /**
     * Returns metadata for a component.
     */
    public static MetaInfo getMetaInfo(final String cfc, final NeoPageContext referencingPageContext, final String importList) throws Throwable {
        // Only the file lookup and metadata read happen here; no proxy is resolved and none of the
        // abstract or interface checks run.
        final Object[] objects = TemplateProxyFactory.getTemplateFileHelper(cfc, referencingPageContext, importList);
        final File cfcFile = (File)objects[0];
        final String fullName = (String)objects[1];
        return TemplateProxyFactory.getMetaInfo(referencingPageContext, cfcFile, fullName);
    }
    
    public static Invokable getProxy(final String cfc, final NeoPageContext referencingPageContext, final String importList,
			final TemplateProxy cfcThis, final boolean throwInterfaceException, final boolean callVerify, final boolean throwAbstractException) throws Throwable {
        TemplateProxy theCFC = null;
        // An existing instance with a loaded page goes through the duplicate path and no name
        // lookup is done. Otherwise the name is found against the import list and resolved from
        // its file.
        if (cfcThis != null && cfcThis.page != null) {
            theCFC = TemplateProxyFactory.resolveNameForDuplicate(cfcThis, referencingPageContext);
        }
        else {
            final Object[] objects = TemplateProxyFactory.getTemplateFileHelper(cfc, referencingPageContext, importList);
            final File cfcFile = (File)objects[0];
            final String fullName = (String)objects[1];
            theCFC = TemplateProxyFactory.resolveName(cfcThis, referencingPageContext, cfcFile, fullName, true, null);
        }
        // Only one branch runs. The abstract check comes first, then the interface check, and
        // interface implementations are verified only when neither earlier branch was taken.
        if (throwAbstractException && !theCFC.isInterface() && TemplateProxyUtil.isAbstractComponent(theCFC.page)) {
            ComponentRuntimeExceptions.throwCreateAbstractComponentException(cfc);
        }
        else if (throwInterfaceException && theCFC.isInterface()) {
            InterfaceRuntimeExceptions.throwCreateInterfaceException(cfc);
        }
        else if (callVerify) {
            theCFC.verifyInterfacesImpl(referencingPageContext);
        }
        // Default interface methods are filled in after the checks, on whichever proxy was
        // resolved.
        if (theCFC.needDefaultMethodResolution()) {
            theCFC.resolveDefaultInterfaceMethods();
        }
        return theCFC;
    }
    
    @Override
	public Invokable getProxy(final String cfc, final Map propMap) throws Throwable {
        // Missing keys come through as null; a null cfcThis sends the call down the name lookup
        // path.
        final NeoPageContext pageContext = (NeoPageContext)propMap.get("pageContext");
        final TemplateProxy cfcThis = (TemplateProxy)propMap.get(ComponentProxyFactory.CFC_REFERENCE);
        final String importList = (String)propMap.get("importList");
        return getProxy(cfc, pageContext, importList, cfcThis);
    }
    
    /**
     * Pairs a component's full name with its metadata map, as returned by getMetaInfo.
     */
    public static class MetaInfo
    {
        String fullyClassifiedName;
        Map metadata;
        
        public MetaInfo(final String fullyClassifiedName, final Map metadata) {
            this.fullyClassifiedName = fullyClassifiedName;
            this.metadata = metadata;
        }
        
        public String getFullyClassifiedName() {
            return this.fullyClassifiedName;
        }
        
        public Map getMetadata() {
            return this.metadata;
        }
    }
}
