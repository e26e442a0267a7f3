/*
 * Writes two EPL modules and a registry file into a temporary directory, then checks that
 * ModuleLoader deploys them into a named provider although the registry lists the dependent module
 * first.
 */
package com.zalrivik.sadeskCeP;

import static org.junit.Assert.assertNotNull;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Tests of ModuleLoader: modules are deployed in dependency order.
 */
public class ModuleLoaderTest
{
	@Test
	public void deploysModuleBeforeTheModuleThatUsesIt() throws Exception
	{
		Path dir = Files.createTempDirectory("modules");
		// Level is declared only by schema.epl, so the consumer statement can compile only after
		// that module has been deployed.
		Path user = Files.writeString(dir.resolve("user.epl"),
			"module user; uses schema; @Name('consumer') select level from Level;");
		Path schema = Files.writeString(dir.resolve("schema.epl"),
			"module schema; create schema Level(level int);");
		Path registry = Files.writeString(dir.resolve("modules.xml"),
			"<config><module>" + user + "</module><module>" + schema + "</module></config>");

		EPServiceProvider provider = EPServiceProviderManager.getProvider("moduleLoaderTest");
		new ModuleLoader().loadModules(provider, registry.toString());
		assertNotNull(provider.getEPAdministrator().getStatement("consumer"));
		// Destroying the provider releases the moduleLoaderTest URI for later tests in the same
		// JVM.
		provider.destroy();
	}
}
