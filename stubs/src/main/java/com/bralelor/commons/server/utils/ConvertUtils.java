package com.bralelor.commons.server.utils;

import com.alibaba.fastjson.JSON;
import com.bralelor.commons.server.base.domain.CloudAlarm;
import com.bralelor.commons.server.base.domain.CloudDatastore;
import com.bralelor.commons.server.base.domain.CloudDisk;
import com.bralelor.commons.server.base.domain.CloudEvent;
import com.bralelor.commons.server.base.domain.CloudHost;
import com.bralelor.commons.server.base.domain.CloudImage;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.model.F2CAlarm;
import com.bralelor.sdk.model.F2CDataStore;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CEvent;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.F2CInstance;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.TypeMismatchException;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): turns the plugin's cloud objects into rows.
 * Properties of the same name are copied (numbers converted, lists and sets written as JSON text, other type
 * mismatches skipped). The row id is not copied for the upserted rows (the sync sets it); events and alarms get one.
 */
public class ConvertUtils {

    public static CloudServer server(F2CInstance instance) {
        CloudServer server = copy(instance, new CloudServer(), "id");
        if (server.getInstanceName() == null) {
            server.setInstanceName(instance.getName());
        }
        return server;
    }

    public static CloudHost host(F2CHost host) {
        return copy(host, new CloudHost(), "id");
    }

    public static CloudDatastore datastore(F2CDataStore dataStore) {
        return copy(dataStore, new CloudDatastore(), "id");
    }

    public static CloudDisk disk(F2CDisk disk) {
        return copy(disk, new CloudDisk(), "id");
    }

    /** The plugin's image id is the row's imageId, its name the imageName. */
    public static CloudImage image(F2CImage image) {
        CloudImage cloudImage = copy(image, new CloudImage(), "id");
        cloudImage.setImageId(image.getId());
        cloudImage.setImageName(image.getName());
        return cloudImage;
    }

    public static CloudEvent event(F2CEvent event) {
        return withId(copy(event, new CloudEvent()));
    }

    public static CloudAlarm alarm(F2CAlarm alarm) {
        return withId(copy(alarm, new CloudAlarm()));
    }

    private static <T> T withId(T row) {
        BeanWrapper wrapper = new BeanWrapperImpl(row);
        if (wrapper.getPropertyValue("id") == null) {
            wrapper.setPropertyValue("id", UUIDUtil.newUUID());
        }
        return row;
    }

    private static <T> T copy(Object source, T target, String... ignored) {
        BeanWrapper from = new BeanWrapperImpl(source);
        BeanWrapper to = new BeanWrapperImpl(target);
        for (PropertyDescriptor property : to.getPropertyDescriptors()) {
            String name = property.getName();
            if (!to.isWritableProperty(name) || !from.isReadableProperty(name) || Arrays.asList(ignored).contains(name)) {
                continue;
            }
            Object value = from.getPropertyValue(name);
            if (value instanceof Collection && property.getPropertyType() == String.class) {
                value = JSON.toJSONString(value);
            }
            try {
                to.setPropertyValue(name, value);
            } catch (TypeMismatchException e) {
                // a property of the same name but another kind of value is not the same data
            }
        }
        return target;
    }
}
