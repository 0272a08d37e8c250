/*
 * Writes groups through one manager and reads them back through fresh managers over the same file.
 * The test checks that group names match ignoring case, that a name differing only in case is
 * refused, that roles are merged across groups, that a delete reaches the file, and that a
 * zero-length file is a usable start.
 */
package com.sap.security.um.provider.neo.local.group.persistence.jakarta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.core.jpaas.security.utils.FileUtils;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Groups kept in a groups file.
 */
class GroupPersistenceManagerTest {

	@Test
	void persistDeleteAndRoles(@TempDir File dir) throws Exception {
		File groupsFile = new File(dir, "neogroups.json");
		FileUtils.writeFile(groupsFile, "{\"Groups\": []}");
		// Older than the first write, so that write is seen as a change on disk.
		groupsFile.setLastModified(groupsFile.lastModified() - 60000);
		GroupPersistenceManager manager = new GroupPersistenceManager(groupsFile);
		GroupImpl admins = new GroupImpl("Admins");
		admins.assignRole("Admin");
		manager.persistGroup(admins);
		manager.persistGroup(new GroupImpl("Readers"));

		// A new manager knows only what is on disk, so finding both groups shows each persistGroup
		// call wrote the file.
		GroupPersistenceManager reread = new GroupPersistenceManager(groupsFile);
		assertNotNull(reread.getGroup("admins"));
		assertNotNull(reread.getGroup("Readers"));
		// READERS differs from the stored Readers only in case, so it counts as a duplicate.
		assertThrows(GroupAlreadyExistsException.class, () -> manager.persistGroup(new GroupImpl("READERS")));
		// Admins contributes Admin and Readers contributes nothing, so the merged set is just
		// Admin.
		assertEquals(Set.of("Admin"), manager.getRoles(Set.of("Admins", "Readers")));

		manager.deleteGroup("readers");
		assertNull(new GroupPersistenceManager(groupsFile).getGroup("Readers"));

		// A file created empty, as activate() creates a missing one.
		File emptyFile = new File(dir, "empty.json");
		FileUtils.writeFile(emptyFile, "");
		new GroupPersistenceManager(emptyFile).persistGroup(admins);
		assertNotNull(new GroupPersistenceManager(emptyFile).getGroup("Admins"));
	}
}
