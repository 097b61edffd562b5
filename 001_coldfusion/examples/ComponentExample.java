import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

import java.io.File;

/**
 * Creates a component from a folder of component files and prints its metadata.
 * Usage: ComponentExample FOLDER COMPONENT_NAME [IMPORT_LIST]
 */
public class ComponentExample {
	public static void main(String[] args) throws Throwable {
		NeoPageContext pageContext = new NeoPageContext(new File(args[0]));
		String importList = args.length > 2 ? args[2] : null;
		TemplateProxy cfc = (TemplateProxy) ComponentProxyFactory.getProxy(args[1], pageContext, importList, null);
		System.out.println("created:   " + cfc.getFullName() + ", functions " + cfc.getFunctionNames());
		ComponentProxyFactory.MetaInfo info = ComponentProxyFactory.getMetaInfo(args[1], pageContext, importList);
		System.out.println("full name: " + info.getFullyClassifiedName());
		System.out.println("metadata:  " + info.getMetadata());
	}
}
