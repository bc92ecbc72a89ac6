/*
 * Returns DashboardOrgResidentDAO when AppOfferingEnum.isEnterprise() is true, else
 * DashboardOrgDBDAO, new on every call.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.util.AppOfferingEnum;

public class DashboardOrgDAOFactory {

    public static DashboardOrgDAO getDashboardOrgDAO(){
        return AppOfferingEnum.isEnterprise() ? new DashboardOrgResidentDAO() : new DashboardOrgDBDAO() ;
    }
}
