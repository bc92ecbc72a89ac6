package com.renvalor.framework.connector;

import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EnterpriseDBCreater implements IEnterpriseDBCreater {
    private static final Logger s_logger = LogManager.getLogger(EnterpriseDBCreater.class);
    /**
     * Static, so one initialization covers every subclass and instance in the JVM until reset()
     * clears it.
     */
    private static boolean isDBInitialized = Boolean.FALSE;

    // Index names and their creation queries
    protected static final String CHECK_INDEX_QUERY = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = ?";
    /**
     * Each name constant matches the index name inside its paired CREATE statement; both are
     * passed together to createIndex().
     */
    private static final String INDEX_USER_ORG_USER_ID_ORG_ID = "idx_user_org_user_id_org_id";
    private static final String INDEX_USER_ORG_USER_ID_ORG_ID_QUERY = "CREATE INDEX idx_user_org_user_id_org_id ON user_org(user_id, org_id)";
    private static final String INDEX_USER_EE_USER_ID = "idx_user_ee_user_id";
    private static final String INDEX_USER_EE_USER_ID_QUERY = "CREATE INDEX idx_user_ee_user_id ON user_ee(user_id)";

    // Messages table index queries
    private static final String IDX_MESSAGE_USER_ID = "idx_messages_user_id";
    private static final String IDX_MESSAGE_USER_ID_QUERY = "CREATE INDEX IF NOT EXISTS idx_messages_user_id ON yb_messages(user_id);";

    private static final String IDX_MESSAGE_CONVERSATION_ID = "idx_messages_conversation_id";
    private static final String IDX_MESSAGE_CONVERSATION_ID_QUERY = "CREATE INDEX IF NOT EXISTS idx_messages_conversation_id ON yb_messages(conversation_id);";

    private static final String IDX_MESSAGE_CREATED_AT = "idx_messages_created_at";
    private static final String IDX_MESSAGE_CREATED_AT_QUERY = "CREATE INDEX IF NOT EXISTS idx_messages_created_at ON yb_messages(created_at);";

    // Conversation table index queries
    private static final String IDX_CONVERSATION_USER_ID = "idx_conversations_user_id";
    private static final String IDX_CONVERSATION_USER_ID_QUERY = "CREATE INDEX IF NOT EXISTS idx_conversations_user_id ON yb_conversations(user_id);";

    private static final String IDX_CONVERSATION_UPDATED_AT = "idx_conversations_updated_at";
    private static final String IDX_CONVERSATION_UPDATED_AT_QUERY = "CREATE INDEX IF NOT EXISTS idx_conversations_updated_at ON yb_conversations(updated_at);";

    // Document table index queries
    private static final String IDX_DOCUMENT_CON = "idx_documents_conv";
    /**
     * Unlike the message and conversation queries, the document index queries carry no IF NOT
     * EXISTS clause.
     */
    private static final String IDX_DOCUMENT_CON_QUERY = "CREATE INDEX idx_documents_conv ON yb_documents(conversation_id);";

    private static final String IDX_DOCUMENT_MSG = "idx_documents_msg";
    private static final String IDX_DOCUMENT_MSG_QUERY = "CREATE INDEX idx_documents_msg ON yb_documents(message_id);";

    private static final String IDX_DOCUMENT_HASH_SIZE = "idx_documents_hash_size";
    /**
     * With sha256 as the leading column, lookups by hash alone can also use this composite index.
     */
    private static final String IDX_DOCUMENT_HASH_SIZE_QUERY = "CREATE INDEX idx_documents_hash_size ON yb_documents(sha256, size_bytes);";

    protected void init() {
        s_logger.info("Is enterprise DB initialized - " + isDBInitialized);

        // The flag is set before the work runs, and createDB() logs rather than throws, so a
        // failed creation is not retried by later init() calls until reset().
        if (!isDBInitialized) {
            isDBInitialized = Boolean.TRUE;
            initCredentials();
            createDB();
        }
    }

    public static void reset() {
        isDBInitialized = Boolean.FALSE;
    }

    /**
     * Runs only for the enterprise offering when Postgres is not configured. Any exception skips
     * the remaining steps, including every index and the metrics tables, and is only logged.
     */
    public void createDB() {
        try {
            if (AppOfferingEnum.isEnterprise() && !PostgresDBCreator.isPostGresConfigured()) {
                s_logger.info("Local DB creation started.");
                createUserTable();
                createYCAnalysisLimitTable();
                createSeatLicenseTrackerTable();
                createOrgTable();
                createUserOrgTable();
                createIdpGroupMapperTable();
                createLicenseeOrgTable();
                createLogErrorTable();

                createYCIncidentsInfoTable();
                createKeyValueTable();

                alterYCIncidentsInfoTable();

                // The role table is created before roles are inserted, and both precede
                // updateUserOrg().
                createRole();
                insertRoles();
                updateUserOrg();

                createAppLogMyPatternTable();

                alterYcApplogMyPatternTable();
                alterYCIncidentsInfoTableSummaryColumn();
                updateOrg();

                createConversationsTable();
                createMessagesTable();
                createDocumentTable();

                // Indexes come after all tables are created, since each CREATE INDEX needs its
                // table to exist.
                s_logger.info("Local DB created.");

                //index creation
                s_logger.info("Creating index");
                //user_ee table indexes
                createIndex(INDEX_USER_EE_USER_ID, INDEX_USER_EE_USER_ID_QUERY);

                //user_org table indexes
                createIndex(INDEX_USER_ORG_USER_ID_ORG_ID, INDEX_USER_ORG_USER_ID_ORG_ID_QUERY);

                //message table indexes
                createIndex(IDX_MESSAGE_USER_ID, IDX_MESSAGE_USER_ID_QUERY);
                createIndex(IDX_MESSAGE_CONVERSATION_ID, IDX_MESSAGE_CONVERSATION_ID_QUERY);
                createIndex(IDX_MESSAGE_CREATED_AT, IDX_MESSAGE_CREATED_AT_QUERY);

                //conversation table indexes
                createIndex(IDX_CONVERSATION_USER_ID, IDX_CONVERSATION_USER_ID_QUERY);
                createIndex(IDX_CONVERSATION_UPDATED_AT, IDX_CONVERSATION_UPDATED_AT_QUERY);

                //document table indexes
                createIndex(IDX_DOCUMENT_CON, IDX_DOCUMENT_CON_QUERY);
                createIndex(IDX_DOCUMENT_MSG, IDX_DOCUMENT_MSG_QUERY);
                createIndex(IDX_DOCUMENT_HASH_SIZE, IDX_DOCUMENT_HASH_SIZE_QUERY);

                s_logger.info("Created index");

                createM3MetricsTables();
            }
        } catch (Exception e) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
        }
    }

}
