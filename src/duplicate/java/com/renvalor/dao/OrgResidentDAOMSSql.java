/*
 * Maps rows of the org table to and from Org objects over a SQL Server connection, using
 * parameterised statements for inserts, lookups by id, name or creator, a rename, deletes and a
 * table drop. Every method opens its own connection from the MSSQLDBCreater singleton, runs one
 * statement and closes it with try-with-resources, so no connection or transaction is shared
 * between calls. Rows are turned into Org objects by the shared map and mapAll helpers, which read
 * the same four columns. Any failure is logged with ExceptionUtil details and rethrown as an
 * IllegalStateException with a generic message, except in dropTable.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrgResidentDAOMSSql implements OrgDAO 
{
	/**
	 * Shared by every method for error logging; each catch block appends ExceptionUtil.getDetails
	 * of the caught exception to its message.
	 */
	public static final Logger s_logger = 
			LogManager.getLogger( OrgResidentDAOMSSql.class );
	
	
	//INSERT
	private static final String INSERT_ORG = 
			"INSERT INTO org "
			+ "(org_name, yc_analysis_limit_id, created_by, last_updated) "
			+ "VALUES (?, ?, ?, GETDATE())";

	/**
	 * Unpacks the entity and delegates to the three-argument insert, so the same name check and
	 * key retrieval apply; the orgId already on the Org is not read.
	 */
	@Override
	public int insert( final Org org )
	{
		return this.insert(
				org.getOrgName(),
				org.getYcAnalysisLimitId(),
				org.getCreatedBy() );
	}
	
	/**
	 * Returns the org_id the database generated for the new row, and the new row's last_updated is
	 * set by the server's GETDATE() rather than by a Java value.
	 */
	public int insert( final String orgName,
			final int ycAnalysisLimitId,
			final int createdBy )
	{
		final int orgId;
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement insertStatement = cxn.prepareStatement( 
						INSERT_ORG,
						Statement.RETURN_GENERATED_KEYS ); ) 
		{
			
			// An invalid name throws before execute, so no row is written; the exception is caught
			// below and replaced by the generic failure message.
			if ( StringUtil.isValid( orgName ) ) 
			{
				insertStatement.setString( 1, orgName );
				insertStatement.setInt( 2, ycAnalysisLimitId );
				insertStatement.setInt( 3, createdBy );
			}
			else
			{
				throw new IllegalStateException( "Org name isn't valid!" );
			}
			
			// RETURN_GENERATED_KEYS on the prepared statement is what makes getGeneratedKeys
			// return the new identity value here.
			insertStatement.execute();
			
			try ( final ResultSet generatedKeys = 
					insertStatement.getGeneratedKeys() ) 
			{
				// A missing key row is treated as a failed insert, even though the statement
				// itself ran.
				if ( generatedKeys.next() ) 
				{
					orgId = generatedKeys.getInt( 1 );
				}
				else
				{
					throw new IllegalStateException( 
							"Sorry, couldn't insert the org" );
				}
			} 
		} 
		catch ( final Exception exception ) 
		{
			// Catching Exception also catches the IllegalStateExceptions thrown above, so callers
			// always see "couldn't insert the org" whatever the cause; the log line keeps the real
			// details.
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to insert cloud. orgName: " + orgName 
						+ ". Due to:  " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( "Sorry, couldn't insert the org" );
		}
		
		return( orgId );
		
	}
	
	
	
	//SELECT ORG BY ORG_ID
	private static final String SELECT_ORG_BY_ORG_ID_SQL = 
			"SELECT * from org where org_id = ?";

	/**
	 * Returns null when no row has this org_id, because map leaves its result null when the result
	 * set is empty.
	 */
	@Override
	public Org selectByOrgId( final int orgId ) 
	{
		Org cloud;
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
					cxn.prepareStatement( SELECT_ORG_BY_ORG_ID_SQL ); ) 
		{	
			
			preparedStatement.setInt( 1, orgId );
			
			try ( ResultSet resultSet = preparedStatement.executeQuery(); ) 
			{
				// map reads at most one row, so the first matching row decides the result.
				cloud = map( resultSet );
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select org by org id - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org data" );
		}
		
		return( cloud );
	}
	
	
	
	//SELECT ORG BY ORG_NAME
	private static final String SELECT_ORG_BY_ORG_NAME_SQL = 
			"SELECT * from org where org_name = ?";

	/**
	 * Same lookup as selectByOrgName's id twin; if several rows share the name, only the first one
	 * returned by the database is mapped, and null means no match.
	 */
	@Override
	public Org selectByOrgName( final String orgName ) 
	{
		Org org;
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
				cxn.prepareStatement( OrgResidentDAOMSSql.SELECT_ORG_BY_ORG_NAME_SQL ) ) 
		{	
			
			preparedStatement.setString( 1, orgName );
			
			try ( ResultSet resultSet = preparedStatement.executeQuery(); ) 
			{
				// No ORDER BY is used, so which row comes first among duplicates is up to the
				// database.
				org = map( resultSet );
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select org by org name - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org data" );
		}
		
		return( org );
	}
	
	
	
	//SELECT LATEST ORG NAME
	@Override
	public String selectLatestOrgName( final String query )
	{
		// The query text comes from the caller and is executed as given with no parameters bound;
		// it must return an org_name column.
		String latestOrgName;
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( query );) 
		{	
			
			try ( ResultSet resultSet = preparedStatement.executeQuery(); ) 
			{
				// Only the first row is read, so the caller's query decides which name counts as
				// latest; an empty result gives null.
				if ( resultSet.next() )
					latestOrgName = resultSet.getString( "org_name" );
				else
					latestOrgName = null;
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select latest org - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org cloud" );
		}
		
		return( latestOrgName );
		
	}
	
	
	
	//SELECT ORG BY CREATED_BY
	@Override
	public Org selectByCreatedBy( final String query )
	{
		// Runs a caller-supplied query and maps its first row, so the query must return all four
		// columns that map reads.
		Org org;
		
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( query ) ) 
		{	
			try ( final ResultSet resultSet = 
					preparedStatement.executeQuery(); )
			{
				org =  OrgResidentDAOMSSql.map( resultSet );
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select org by created_by - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org cloud" );
		}
		
		return( org );
		
	}
	
	
	
	//SELECT ALL ORG
	private static final String SELECT_ALL_ORG_SQL = 
			"SELECT * from org";
	/**
	 * Used by selectOrgIdByName; it reads only org_id rather than the full row.
	 */
	private static final String SELECT_ORG_ID_BY_ORG_NAME_QUERY = 
			"SELECT org_id from org where org_name = ?";
	
	/**
	 * Returns an empty list, not null, when the table has no rows.
	 */
	@Override
	public List<Org> selectAll()
	{
		List<Org> orgs;
		
		try( final Connection cxn = MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( OrgResidentDAOMSSql.SELECT_ALL_ORG_SQL ) ) 
		{
			try ( final ResultSet resultSet = 
					preparedStatement.executeQuery(); ) 
			{
				orgs = OrgResidentDAOMSSql.mapAll( resultSet );
			}
			
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select all org - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org data" );
		}
		
		return( orgs );
		
	}
	
	
	
	//SELECT ORG_ID BY ORG_NAME
	@Override
	public int selectOrgIdByName( final String orgName )
	{
		// The caller cannot tell a missing name from an org whose id is 0, since both return 0.
		int orgId;
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( 
								OrgResidentDAOMSSql.SELECT_ORG_ID_BY_ORG_NAME_QUERY ) ) 
		{	
			
			preparedStatement.setString( 1, orgName );
			// Default kept when no row matches the name.
			orgId = 0;
			
			try ( final ResultSet resultSet = 
					preparedStatement.executeQuery(); ) 
			{
				// When several rows share the name, the first one returned wins.
				if( resultSet.next() )
					orgId = resultSet.getInt( "org_id" );
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
					.error( "Failed to select org_id by org_name - " 
							+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org_id" );
		}
		
		return( orgId );
	}
	
	
	
	//UPDATE ORG NAME
	private static final String UPDATE_ORG_NAME_SQL_BY_ORGID = 
			"UPDATE org set org_name = ? "
			+ " WHERE org_id = ?";

	/**
	 * Returns the number of rows changed, so 0 means no org had this id; the name is not checked
	 * with StringUtil here, unlike insert.
	 */
	@Override
	public int updateOrgNameByOrgId( final String orgName, final int orgId )
	{
		int rowsUpdated;
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
					cxn.prepareStatement( 
							UPDATE_ORG_NAME_SQL_BY_ORGID ); ) 
		{	
			
			preparedStatement.setString( 1, orgName );
			preparedStatement.setInt( 2, orgId);
			
			// executeUpdate is used so the affected-row count is available.
			rowsUpdated = preparedStatement.executeUpdate();
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error(  "Failed to update org name column "
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't update org name column" );
		}
		
		
		return( rowsUpdated );
	}
	
	
	
	//DELETE
	private static final String DELETE_ORG_BY_ORG_ID_SQL = 
			"DELETE from org where org_id = ?";
	
	/**
	 * Deleting an id that does not exist runs without error and without any signal to the caller.
	 */
	@Override
	public void deleteByOrgId( final int orgId )
	{
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement deleteStatement = 
						cxn.prepareStatement( DELETE_ORG_BY_ORG_ID_SQL ); ) 
		{	
			
			deleteStatement.setInt( 1, orgId );
			deleteStatement.execute();
			
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to delete records by org id - "
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't delete org data" );
		}
		
	}
	
	
	
	//DELETE ALL
	private static final String DELETE_ALL_ORG_SQL = 
			"DELETE FROM org";
	
	@Override
	public void delete()
	{
		// Called before any connection is opened; its return value is not used.
		DBDeleteUtil.canDelete();
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( DELETE_ALL_ORG_SQL ) ) 
		{
			// Removes every row but keeps the table, unlike dropTable.
			preparedStatement.execute();
			
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger.error( 
					"Failed to delete records: " 
					+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, failed to delete all org" );
		}
		
	}
	
	
	
	
	//HELPER FUNCTIONS
	
	//map
	protected static Org map ( ResultSet resultSet ) throws Exception 
	{
		// Starts as null so an empty result set yields null to the caller.
		Org cloud = null;
		
		// Advances the cursor once, so callers must pass a fresh result set and any further rows
		// are left unread.
		if ( resultSet.next() ) 
		{
			cloud = new Org();
			cloud.setOrgId( resultSet.getInt( "org_id" ) );
			cloud.setOrgName( resultSet.getString( "org_name" ) );
			cloud.setCreatedBy( resultSet.getInt( "created_by" ) );
			cloud.setYcAnalysisLimitId( 
					resultSet.getInt( "yc_analysis_limit_id" ) );
		}
		
		return cloud;
	}
	
	//map everything
	public static List<Org> mapAll( ResultSet resultSet ) throws Exception 
	{
		// Always returns a list, empty when the cursor has no rows.
		List<Org> orgs = new ArrayList<>();
		
		// Reads the same four columns as map, so both helpers need org_id, org_name, created_by
		// and yc_analysis_limit_id in the result.
		while ( resultSet.next() ) 
		{
			Org cloud = new Org();
			cloud.setOrgId( resultSet.getInt( "org_id" ) );
			cloud.setOrgName( resultSet.getString( "org_name" ) );
			cloud.setCreatedBy( resultSet.getInt( "created_by" ) );
			cloud.setYcAnalysisLimitId( 
					resultSet.getInt( "yc_analysis_limit_id" ) );
			
			orgs.add( cloud );
		}
		
		return( orgs );
	}
	
	
	//delete table
	private static final String DROP_ALL_SQL = 
			"DROP TABLE org";
	/**
	 * Drops the whole org table, after the same DBDeleteUtil call as delete.
	 */
	public void dropTable()
	{
		DBDeleteUtil.canDelete();
		
		try( final Connection cxn = MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( DROP_ALL_SQL ) ) 
		{
			// Any exception from the drop is discarded, so the method returns normally whether or
			// not the table existed.
			preparedStatement.execute();
			
		}
		catch ( final Exception exception ) 
		{}
		
	}
	
	
	
	
	//INSERT
	private static final String INSERT_ORG_1 = 
			"INSERT INTO org "
			+ "(org_name, yc_analysis_limit_id, is_idp_group, created_by, last_updated) "
			+ "VALUES (?, ?, ?, ?, GETDATE())";

	/**
	 * Same flow as the three-argument insert, adding the is_idp_group flag as the third parameter.
	 */
	@Override
	public int insert( final String orgName,
			final int ycAnalysisLimitId,
			final boolean isIdpGroup,
			final int createdBy )
	{
		final int orgId;
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement insertStatement = cxn.prepareStatement( 
						INSERT_ORG_1,
						Statement.RETURN_GENERATED_KEYS ); ) 
		{
			
			if ( StringUtil.isValid( orgName ) ) 
			{
				insertStatement.setString( 1, orgName );
				insertStatement.setInt( 2, ycAnalysisLimitId );
				// The boolean is bound with setBoolean, which the SQL Server driver sends as a bit
				// value.
				insertStatement.setBoolean( 3, isIdpGroup );
				insertStatement.setInt( 4, createdBy );
			}
			else
			{
				throw new IllegalStateException( "Org name isn't valid!" );
			}
			
			insertStatement.execute();
			
			try ( final ResultSet generatedKeys = 
					insertStatement.getGeneratedKeys() ) 
			{
				if ( generatedKeys.next() ) 
				{
					orgId = generatedKeys.getInt( 1 );
				}
				else
				{
					throw new IllegalStateException( 
							"Sorry, couldn't insert the org" );
				}
			} 
		} 
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to insert cloud. orgName: " + orgName 
						+ ". Due to:  " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( "Sorry, couldn't insert the org" );
		}
		
		return( orgId );
		
	}
	
	
	//SELECT SSO_TEAM BY CREATED_BY
	private static final String SELECT_SSO_GROUP_BY_CREATED_BY = 
			"SELECT * from org where created_by = ? and is_idp_group = ?";
	
	/**
	 * ifSelectGroup is matched against is_idp_group, so true returns this creator's rows flagged
	 * as groups and false returns the others.
	 */
	@Override
	public List<Org> selectSSOTeamByCreatedBy( final int createdBy, boolean ifSelectGroup )
	{
		List<Org> orgs;
		
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( SELECT_SSO_GROUP_BY_CREATED_BY ) ) 
		{	
			preparedStatement.setInt( 1, createdBy );
			preparedStatement.setBoolean( 2, ifSelectGroup );
			
			try ( final ResultSet resultSet = 
					preparedStatement.executeQuery(); )
			{
				// An empty list means the creator has no rows with that flag value.
				orgs = OrgResidentDAOMSSql.mapAll( resultSet );
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select org by created_by - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org cloud" );
		}
		
		return( orgs );
		
	}
	
	
	
	//SELECT TEAMS BY CREATED_BY
	private static final String SELECT_BY_CREATED_BY = 
			"SELECT * from org where created_by = ?";
	
	/**
	 * Returns every org created by the given id, regardless of is_idp_group.
	 */
	@Override
	public List<Org> selectByCreatedBy( final int createdBy )
	{
		List<Org> orgs;
		
		
		try( final Connection cxn = 
				MSSQLDBCreater.getInstance().getConnection();
				final PreparedStatement preparedStatement = 
						cxn.prepareStatement( SELECT_BY_CREATED_BY ) ) 
		{	
			preparedStatement.setInt( 1, createdBy );
			
			try ( final ResultSet resultSet = 
					preparedStatement.executeQuery(); )
			{
				orgs = OrgResidentDAOMSSql.mapAll( resultSet );
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select org by created_by - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org cloud" );
		}
		
		return( orgs );
	}
	
	
	
	//SELECT ORG IDS BY ORG NAMES
	private static final String SELECT_BY_ORG_IDS = "SELECT * FROM org WHERE org_name IN (%s)";
	
	/**
	 * Despite the method and constant names, the input is a list of org names and the output is
	 * the org_id of each matching row.
	 */
	@Override
	public List<Integer> listByOrgIds( List<String> groups )
	{
		// Returns early without touching the database, since an IN clause built from an empty list
		// would have no placeholders.
		if( groups == null || groups.isEmpty() )
			return( new ArrayList<Integer>() );
		
		// One placeholder per name: for three names this gives "?,?,?".
		String placeholders = String.join( ",",
				Collections.nCopies( groups.size(), "?" ) );
		// With three names the query becomes "SELECT * FROM org WHERE org_name IN (?,?,?)"; only
		// placeholders are formatted in, and the values are bound below.
		String query = String.format(SELECT_BY_ORG_IDS, placeholders);
		
		try( final Connection cxn = MSSQLDBCreater
				.getInstance().getConnection();
			final PreparedStatement preparedStatement = 
					cxn.prepareStatement( query ) ) 
		{	
			// JDBC parameters are 1-based, so name i goes to parameter i + 1.
			for (int i = 0; i < groups.size(); i++)
				preparedStatement.setString(i + 1, groups.get(i));
	
			try ( final ResultSet resultSet = 
					preparedStatement.executeQuery(); )
			{
				// A name that matches no row adds nothing, and a repeated name does not duplicate
				// rows, so the result can be shorter than the input and its order follows the
				// database.
				List<Org> orgs = OrgResidentDAOMSSql.mapAll( resultSet );
				List<Integer> groupIds = new ArrayList<Integer>();
				
				for(Org org : orgs)
					groupIds.add(org.getOrgId());
				
				// Returning inside the try still closes the result set, statement and connection
				// before the list reaches the caller.
				return( groupIds );
			}
		}
		catch ( final Exception exception ) 
		{
			OrgResidentDAOMSSql.s_logger
				.error( "Failed to select org by org_ids - " 
						+ ExceptionUtil.getDetails( exception ) );
			
			throw new IllegalStateException( 
					"Sorry, couldn't retrieve org data" );
		}
		
	}

}
