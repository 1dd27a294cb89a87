package com.bralelor.sdk;

import com.bralelor.sdk.model.F2CAlarm;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CDiskMetric;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CEvent;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.GetDiskMetricRequest;
import com.bralelor.sdk.model.GetEventsRequest;
import com.bralelor.sdk.model.GetMetricsRequest;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.Request;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;

import java.util.List;

/**
 * Stand-in for the cloud plugin SDK (com.bralelor.sdk): what a cloud plugin answers. Further methods a plugin
 * offers (page template, createResource, option lists, snapshots...) are called by name, and plugin-specific
 * ones through invokeCustomMethod.
 */
public interface ICloudProvider {

    String getName();

    String getF2CPricePolicy();

    boolean validateCredential(String credential);

    boolean isSupportGetMetricByHost();

    List<F2CInstance> getF2CInstances(String request) throws PluginException;

    List<F2CHost> getF2CHosts(Request request) throws PluginException;

    List<F2CImage> getF2CImages(Request request) throws PluginException;

    List<F2CDataStore> getF2CDataStores(Request request) throws PluginException;

    List<F2CDisk> getF2CDiskList(Request request) throws PluginException;

    List<F2CAlarm> getF2CAlarmList(Request request) throws PluginException;

    List<F2CEvent> getF2CEventList(GetEventsRequest request) throws PluginException;

    List<F2CEntityPerfMetric> getF2CPerfMetricList(GetMetricsRequest request) throws PluginException;

    List<F2CDatastoreMetric> getF2CDatastoreMetrics(GetMetricsRequest request) throws PluginException;

    F2CDiskMetric getF2CDiskMetric(GetDiskMetricRequest request) throws PluginException;

    List<F2CDisk> getVmF2CDisks(String request) throws PluginException;

    F2CInstance startInstance(StartInstanceRequest request) throws PluginException;

    boolean stopInstance(StopInstanceRequest request) throws PluginException;

    void rebootInstance(RebootOSRequest request) throws PluginException;

    boolean terminateInstance(TerminateInstanceRequest request) throws PluginException;

    /** params[0] is a JSON object with the account's credential; plain String arguments may follow. */
    Object invokeCustomMethod(String method, Object... params) throws PluginException;
}
