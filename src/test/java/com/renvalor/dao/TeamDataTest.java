/*
 * Runs the team data layer through its factories under three setups: the free edition on the
 * JDBC_URL database, the enterprise edition on the embedded H2, and the enterprise edition on
 * PostgreSQL once connector-postgres.xml is written. Each test first checks which implementation
 * class every factory returns, then builds a team with createTeam, uses it, and removes it with
 * deleteTeam in the reverse order of creation. The enterprise tests pick the storage with useH2 or
 * usePostgres before mocking AppOfferingEnum, and make every factory call inside the try block so
 * the mock covers them. Names carry a nanoTime suffix from unique, so repeated runs do not collide
 * on them.
 */
package com.renvalor.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.mydashboard.DashboardDAO;
import com.renvalor.dao.mydashboard.DashboardDAOFactory;
import com.renvalor.dao.mydashboard.DashboardDBDAO;
import com.renvalor.dao.mydashboard.DashboardOrgDAO;
import com.renvalor.dao.mydashboard.DashboardOrgDAOFactory;
import com.renvalor.dao.mydashboard.DashboardOrgDBDAO;
import com.renvalor.dao.mydashboard.DashboardOrgResidentDAO;
import com.renvalor.dao.mydashboard.DashboardResidentDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.UserType;
import com.renvalor.entity.mydashboard.DashboardOrg;
import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.connector.LicenseeOrgDAO;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.DAOFactory;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Calendar;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * Through their factories: users, teams, membership and roles, analysis limits, licensee mapping,
 * dashboards, IdP groups and the seat counter, on MariaDB (free edition), H2 and PostgreSQL (enterprise).
 */
public class TeamDataTest extends DataLayerTestBase {

    /** The ids of one user's team, made by {@link #createTeam}. */
    private static class Team {
        /**
         * The user as read back by email, so it carries the id the database generated.
         */
        User user;
        /**
         * The id returned by the analysis limit insert; the team row refers to it.
         */
        int limitId;
        int orgId;
    }

    /**
     * A user, the analysis limit, the team and the membership with the ADMIN role, each read back
     * and updated.
     */
    private static Team createTeam(IdpGroupMapperDAO idpGroupMapperDAO) {
        // The user comes first because its id is needed by the limit, the team, the membership and
        // the IdP mapping that follow.
        Team team = new Team();
        UserDAO userDAO = UserDAOFactory.getUserDAO();
        User user = new User();
        user.setName("Jo");
        user.setEmail(unique("jo") + "@mail.example");
        user.setUserType(UserType.BASIC);
        user.setIsVerified(true);
        userDAO.insert(user);
        team.user = userDAO.selectByEmail(user.getEmail());
        assertEquals("Jo", team.user.getName());
        assertEquals(1, userDAO.updateNameByUserId("Joanna", team.user.getUserId()));
        assertEquals("Joanna", userDAO.select(team.user.getUserId()).getName());

        YCAnalysisLimitDAO limitDAO = YCAnalysisLimitDAOFactory.getYCAnalysisLimitDAO();
        // Inserting (userId, 10, 5) reads back an IC monthly limit of 5; updateACICLimit(20, 8)
        // then yields AC 20 and IC 8, so the first number is the AC limit and the second the IC
        // limit.
        team.limitId = limitDAO.insert(team.user.getUserId(), 10, 5);
        assertEquals(team.limitId, limitDAO.selectByUserId(team.user.getUserId()).getYcAnalysisLimitId());
        assertEquals(5, limitDAO.selectByYCAnalysisLimitId(team.limitId).getIcMonthlyLimit());
        limitDAO.updateACICLimit(20, 8, team.user.getUserId());
        assertEquals(20, limitDAO.selectByUserId(team.user.getUserId()).getAcMonthlyLimit());
        assertEquals(8, limitDAO.selectByUserId(team.user.getUserId()).getIcMonthlyLimit());

        OrgDAO orgDAO = OrgDAOFactory.getOrgDAO();
        // The 0 id is ignored; insert returns the generated team id, and the team is linked to the
        // user and the limit just made.
        team.orgId = orgDAO.insert(new Org(0, unique("team"), team.user.getUserId(), null, null, team.limitId, false));
        assertEquals(1, orgDAO.updateOrgNameByOrgId("Renamed " + team.orgId, team.orgId));
        assertEquals("Renamed " + team.orgId, orgDAO.selectByOrgId(team.orgId).getOrgName());

        RoleDAO roleDAO = RoleDAOFactory.getRoleDAO();
        // The ADMIN role id is read from the role table rather than fixed, so the test holds for
        // whatever id the seeded data gave it.
        int adminRole = roleDAO.selectByRole(RoleEnum.ADMIN.name()).getRoleId();
        assertEquals(RoleEnum.ADMIN.name(), roleDAO.selectById(adminRole).getRole());
        UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();
        UserOrg userOrg = new UserOrg();
        userOrg.setUserId(team.user.getUserId());
        userOrg.setOrgId(team.orgId);
        userOrg.setOrgAdmin(true);
        userOrg.setInvitationStatus("SENT");
        userOrg.setRoleId(adminRole);
        userOrgDAO.insert(userOrg);
        // The status moves from SENT to ACCEPTED; the 1 is the count of updated rows, proving
        // exactly this membership matched.
        assertEquals(1, userOrgDAO.updateInvitationStatusByUserIdOrgId("ACCEPTED", team.user.getUserId(), team.orgId));
        // The join returns the team with its membership nested, so one read checks the rename, the
        // status, the role and the admin flag.
        Org joined = userOrgDAO.selectJoinedDataByUserIdOrgId(team.user.getUserId(), team.orgId);
        assertEquals("Renamed " + team.orgId, joined.getOrgName());
        assertEquals("ACCEPTED", joined.getUserOrg().getInvitationStatus());
        assertEquals(adminRole, joined.getUserOrg().getRoleId());
        assertTrue(joined.getUserOrg().isOrgAdmin());

        // an IdP group maps to the team
        String group = unique("idp-group");
        // Each edition passes its own mapping implementation, built directly rather than through a
        // factory.
        idpGroupMapperDAO.insert(group, team.orgId, team.user.getUserId());
        assertEquals(team.orgId, idpGroupMapperDAO.selectByIdpGroupName(group).getOrgId());
        // deleting them all is refused unless JDBC_URL names this machine
        String testURL = System.getProperty("JDBC_URL");
        try {
            System.setProperty("JDBC_URL", "jdbc:mysql://db.example.com:3306/security");
            JDBCConnector.loadJDBCProperties();
            // With a remote host in JDBC_URL the delete is refused; the lookup after the restore
            // still finding the team shows nothing was removed.
            assertThrows(IllegalStateException.class, idpGroupMapperDAO::deleteAll);
        } finally {
            System.setProperty("JDBC_URL", testURL);
            JDBCConnector.loadJDBCProperties();
        }
        assertEquals(team.orgId, idpGroupMapperDAO.selectByIdpGroupName(group).getOrgId());
        // With the local URL back in place the same call succeeds and the group no longer
        // resolves.
        idpGroupMapperDAO.deleteAll();
        assertNull(idpGroupMapperDAO.selectByIdpGroupName(group));
        return team;
    }

    /**
     * Rows go in dependency order, membership, team, limit and user, each followed by a lookup
     * that must return null.
     */
    private static void deleteTeam(Team team) {
        UserOrgDAOFactory.getUserOrgDAO().deleteByUserIdOrgId(team.user.getUserId(), team.orgId);
        assertNull(UserOrgDAOFactory.getUserOrgDAO().selectByUserIdOrgId(team.user.getUserId(), team.orgId));
        OrgDAOFactory.getOrgDAO().deleteByOrgId(team.orgId);
        assertNull(OrgDAOFactory.getOrgDAO().selectByOrgId(team.orgId));
        YCAnalysisLimitDAOFactory.getYCAnalysisLimitDAO().deleteByUserId(team.user.getUserId());
        assertNull(YCAnalysisLimitDAOFactory.getYCAnalysisLimitDAO().selectByUserId(team.user.getUserId()));
        UserDAOFactory.getUserDAO().deleteByUserEmail(team.user.getEmail());
        assertNull(UserDAOFactory.getUserDAO().selectByEmail(team.user.getEmail()));
    }

    /**
     * A dashboard shared with the team, read back through the join, renamed by a new one, unshared and deleted.
     */
    private static void shareDashboard(Team team) {
        DashboardDAO dashboardDAO = DashboardDAOFactory.getDashboardDAO();
        String name = unique("dashboard");
        // The unique name lets isDashboardExists identify this dashboard alone.
        int dashboardId = dashboardDAO.insert(name);
        assertEquals(name, dashboardDAO.selectByDashboardId(dashboardId).getDashboardName());
        assertTrue(dashboardDAO.isDashboardExists(name));

        DashboardOrgDAO dashboardOrgDAO = DashboardOrgDAOFactory.getDashboardOrgDAO();
        DashboardOrg dashboardOrg = new DashboardOrg();
        dashboardOrg.setDashboardId(dashboardId);
        dashboardOrg.setOrgId(team.orgId);
        dashboardOrg.setUserId(team.user.getUserId());
        dashboardOrgDAO.insert(dashboardOrg);
        assertTrue(dashboardOrgDAO.isTeamExistsWithinDashboard(dashboardId, team.orgId, team.user.getUserId()));
        // The user is new and shares only this dashboard, so the first joined row is the one just
        // inserted.
        DashboardOrg joined = dashboardOrgDAO.selectJoinedDataByDashboardOrg(team.user.getUserId()).get(0);
        assertEquals(name, joined.getDashboardName());
        assertEquals("Renamed " + team.orgId, joined.getOrgName());

        // Arguments are the team id then the dashboard id; the share goes before the dashboard it
        // points to.
        dashboardOrgDAO.deleteByDashboardOrgId(team.orgId, dashboardId);
        assertTrue(dashboardOrgDAO.selectByOrgId(team.orgId).isEmpty());
        dashboardDAO.deleteByDashboardId(dashboardId);
        assertNull(dashboardDAO.selectByDashboardId(dashboardId));
    }

    /**
     * No mock and no storage reset: without the enterprise flag every factory returns the plain
     * database DAO and licensee mapping is unsupported.
     */
    @Test
    public void freeEditionKeepsTeamsAndDashboardsInMySQL() throws Exception {
        assertInstanceOf(UserDBDAO.class, UserDAOFactory.getUserDAO());
        assertInstanceOf(OrgDBDAO.class, DAOFactory.getTeamsDAO());
        assertInstanceOf(UserOrgDBDAO.class, UserOrgDAOFactory.getUserOrgDAO());
        assertInstanceOf(RoleDBDAO.class, RoleDAOFactory.getRoleDAO());
        assertInstanceOf(YCAnalysisLimitDBDAO.class, YCAnalysisLimitDAOFactory.getYCAnalysisLimitDAO());
        assertInstanceOf(DashboardDBDAO.class, DashboardDAOFactory.getDashboardDAO());
        assertInstanceOf(DashboardOrgDBDAO.class, DashboardOrgDAOFactory.getDashboardOrgDAO());
        assertThrows(UnsupportedOperationException.class, DAOFactory::getLicenseeOrg);

        Team team = createTeam(new IdpGroupMapperDBDAO());
        shareDashboard(team);

        // the user's cloud trial of a product
        CloudTrialDAO cloudTrialDAO = new CloudTrialDAO();
        int userId = team.user.getUserId();
        // The FAST_THREAD check shows a trial is keyed by user and product together, not by user
        // alone.
        cloudTrialDAO.insert(userId, "GC_EASY");
        assertTrue(cloudTrialDAO.isCloudTrialPresent(userId, "GC_EASY"));
        assertFalse(cloudTrialDAO.isCloudTrialPresent(userId, "FAST_THREAD"));
        // The trial end is set to fourteen days from now before being written back.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 14);
        cloudTrialDAO.update(end.getTime(), userId, "GC_EASY");
        assertEquals("GC_EASY", cloudTrialDAO.selectByCloudTrial(userId, "GC_EASY").getApp());
        // A blank product name is rejected with an IllegalStateException instead of being stored.
        assertThrows(IllegalStateException.class, () -> cloudTrialDAO.insert(userId, " "));
        cloudTrialDAO.deleteByUserId(userId);
        assertNull(cloudTrialDAO.selectByCloudTrial(userId, "GC_EASY"));

        // a user of HeapHero alone, as insert accepts one
        UserDAOFactory.getUserDAO().updateUserTypeByUserId(null, null, UserType.BASIC, userId);
        assertNull(UserDAOFactory.getUserDAO().select(userId).getUserType());
        assertEquals(UserType.BASIC, UserDAOFactory.getUserDAO().select(userId).getHhUserType());

        deleteTeam(team);
    }

    @Test
    public void enterpriseEditionKeepsTeamsInTheEmbeddedH2() throws Exception {
        // The storage state is reset before the mock opens, so the H2 database is created afresh
        // on first use inside the block.
        useH2();
        try (MockedStatic<AppOfferingEnum> offering = enterprise()) {
            assertInstanceOf(UserResidentDAO.class, UserDAOFactory.getUserDAO());
            assertInstanceOf(OrgResidentDAO.class, DAOFactory.getTeamsDAO());
            assertInstanceOf(UserOrgResidentDAO.class, UserOrgDAOFactory.getUserOrgDAO());
            assertInstanceOf(DashboardResidentDAO.class, DashboardDAOFactory.getDashboardDAO());
            assertInstanceOf(DashboardOrgResidentDAO.class, DashboardOrgDAOFactory.getDashboardOrgDAO());
            // the H2 tables that no creator makes, as the README loads them
            try (Connection cxn = H2DBCreator.getInstance().getConnection()) {
                // The script comes from the test classpath, and the connection is closed before
                // the DAOs open their own.
                RunScript.execute(cxn, new InputStreamReader(getClass().getResourceAsStream("/ddl_h2_ee.sql"), StandardCharsets.UTF_8));
            }

            Team team = createTeam(new IdpGroupMapperResidentDAO());
            shareDashboard(team);
            // Licensee mapping runs only in the enterprise tests; the free edition's factory
            // throws for it.
            licenseTheTeam(team);

            // the seat counter
            SeatLicenseTrackerResidentDAO seats = new SeatLicenseTrackerResidentDAO();
            // Insert returns a positive value for the new counter row, and updateUserCount then
            // replaces 3 with 4.
            assertTrue(seats.insert(3) > 0);
            seats.updateUserCount(4);
            assertEquals(4, seats.getUserCount());

            deleteTeam(team);
        }
    }

    @Test
    public void enterpriseEditionWithConnectorPostgresKeepsTeamsInPostgreSQL() throws Exception {
        // Writing the connector file and resetting the creators switches the enterprise edition to
        // the PostgreSQL at localhost:5432 for this test.
        usePostgres();
        try (MockedStatic<AppOfferingEnum> offering = enterprise()) {
            assertInstanceOf(UserPostgresDAO.class, UserDAOFactory.getUserDAO());
            assertInstanceOf(OrgPostgresDAO.class, OrgDAOFactory.getOrgDAO());
            assertInstanceOf(UserOrgPostgresDAO.class, UserOrgDAOFactory.getUserOrgDAO());
            assertInstanceOf(RolePostgresDAO.class, RoleDAOFactory.getRoleDAO());
            assertInstanceOf(YcAnalysisLimitPostgresDAO.class, YCAnalysisLimitDAOFactory.getYCAnalysisLimitDAO());
            // Teams and dashboards have no PostgreSQL implementation, so the team is reached
            // through OrgDAOFactory and shareDashboard is skipped.
            assertThrows(UnsupportedOperationException.class, DAOFactory::getTeamsDAO);
            assertThrows(UnsupportedOperationException.class, DashboardDAOFactory::getDashboardDAO);

            Team team = createTeam(new IdpGroupMapperPostgresDAO());
            licenseTheTeam(team);
            deleteTeam(team);
        }
    }

    /**
     * The licensee that the team belongs to.
     */
    private static void licenseTheTeam(Team team) {
        LicenseeOrgDAO licenseeOrgDAO = DAOFactory.getLicenseeOrg();
        // Both factories must yield the same licensee implementation for the current edition and
        // storage.
        assertEquals(licenseeOrgDAO.getClass(), LicenseeOrgDAOFactory.getLicenseeOrgDao().getClass());
        String licensee = unique("Acme");
        // The insert returns a positive value, and the unique licensee name makes the lookup by
        // name match this team only.
        assertTrue(licenseeOrgDAO.insert(team.orgId, licensee) > 0);
        assertEquals(team.orgId, licenseeOrgDAO.selectByLicenseeName(licensee).getOrgId());
        assertEquals(licensee, licenseeOrgDAO.selectByOrgId(team.orgId).getLicensee_name());
        // The mapping is removed before deleteTeam deletes the team it refers to.
        licenseeOrgDAO.deleteByOrgId(team.orgId);
        assertNull(licenseeOrgDAO.selectByOrgId(team.orgId));
    }
}
