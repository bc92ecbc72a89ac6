/*
 * Runs the enterprise database creators on H2 and on Postgres, with AppOfferingEnum's static
 * methods mocked by enterprise() from the base class. On H2 the three roles must be inserted into
 * an empty role table and not added again when present. On Postgres, re-running the DDL file must
 * keep existing users and roles.
 */
package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.DataLayerTestBase;
import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.RolePostgresDAO;
import com.renvalor.dao.RoleResidentDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Role;
import com.renvalor.entity.User;
import com.renvalor.util.AppOfferingEnum;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The enterprise schemas, H2DBCreator's tables and roles and PostgresDBCreator's ddl_postgres_ee.txt.
 */
public class EnterpriseDBCreatorTest extends DataLayerTestBase {

    /**
     * assertEquals on lists also compares order, so selectAll must return the roles in exactly
     * this order.
     */
    private static final List<String> ROLES = List.of("MEMBER", "ADMIN", "SUPER_ADMIN");

    private static List<String> roleNames(RoleDAO roleDAO) {
        return roleDAO.selectAll().stream().map(Role::getRole).collect(Collectors.toList());
    }

    @Test
    public void h2CreatorInsertsTheRolesWhenTheTableIsEmptyAndOnlyThen() {
        useH2();
        try (MockedStatic<AppOfferingEnum> offering = enterprise()) {
            RoleDAO roleDAO = RoleDAOFactory.getRoleDAO();
            assertInstanceOf(RoleResidentDAO.class, roleDAO);
            H2DBCreator.getInstance();
            assertEquals(ROLES, roleNames(roleDAO));

            roleDAO.deleteAll();
            assertTrue(roleDAO.selectAll().isEmpty());
            // The creator runs again on a now empty role table and must put all three roles back.
            useH2();
            H2DBCreator.getInstance();
            assertEquals(ROLES, roleNames(roleDAO));

            // A run with the roles already present must leave exactly three, not six.
            useH2();
            H2DBCreator.getInstance();
            assertEquals(ROLES, roleNames(roleDAO));
        }
    }

    @Test
    public void postgresDDLRunsASecondTimeWithoutHarm() throws Exception {
        usePostgres();
        try (MockedStatic<AppOfferingEnum> offering = enterprise()) {
            PostgresDBCreator creator = PostgresDBCreator.getInstance();
            RoleDAO roleDAO = RoleDAOFactory.getRoleDAO();
            assertInstanceOf(RolePostgresDAO.class, roleDAO);
            assertEquals(ROLES, roleNames(roleDAO));
            UserDAO userDAO = UserDAOFactory.getUserDAO();
            // A unique e-mail means that the lookup after the DDL run can only find this row.
            String email = unique("kept") + "@mail.example";
            userDAO.insert("Kept", email, true, 0, 0);

            // Re-running the whole DDL file must not drop or empty tables that hold data. The user
            // inserted above and the three roles must come through unchanged.
            creator.createDBThroughDDLFile();

            User kept = userDAO.selectByEmail(email);
            assertNotNull(kept);
            assertEquals("Kept", kept.getName());
            assertEquals(ROLES, roleNames(roleDAO));
            userDAO.deleteByUserEmail(email);
        }
    }
}
