/*
 * Reads and maintains VM image records and their per-image settings, joining cloud images with
 * their cluster relations, VM-side overrides and OS dictionary names for listing and export. Image
 * property templates come from each cloud plugin's page template, are cached per plugin in a
 * static map, and are merged with user-edited values stored on the image. Enabling images checks
 * that every required property has a value, and first disables other available images with the
 * same OS, version, region and account. Updates write the VM-side row (insert, update or delete)
 * and then the system disk setting on the cloud image.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudImage;
import com.bralelor.commons.server.base.domain.CloudImageExample;
import com.bralelor.commons.server.base.domain.Dictionary;
import com.bralelor.commons.server.base.mapper.CloudImageMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.ExcelExportRequest;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.utils.ExcelExportUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.vm.base.domain.ImageClusterRelations;
import com.bralelor.vm.base.domain.ImageClusterRelationsExample;
import com.bralelor.vm.base.domain.VmCloudImage;
import com.bralelor.vm.base.domain.VmCloudImageExample;
import com.bralelor.vm.base.mapper.ImageClusterRelationsMapper;
import com.bralelor.vm.base.mapper.VmCloudImageMapper;
import com.bralelor.vm.base.mapper.ext.ExtCloudImageMapper;
import com.bralelor.vm.common.constants.PluginConstants;
import com.bralelor.vm.dto.ImageDTO;
import com.bralelor.vm.dto.request.ImageRequest;
import com.bralelor.vm.utils.AccessListHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.springframework.stereotype.Service;

@Service
public class ImageService {

    /**
     * Cache of filtered property templates keyed by plugin name, shared by all instances. Entries
     * are only added, never refreshed, so a plugin's template is fetched at most once per process
     * unless the fetch fails.
     */
    private static ConcurrentHashMap<String, String> imagePropertyMap = new ConcurrentHashMap<>();

    @Resource
    private ExtCloudImageMapper extCloudImageMapper;

    @Resource
    private VmCloudImageMapper vmCloudImageMapper;

    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private PluginService pluginService;
    @Resource
    private DictionaryService dictionaryService;

    @Resource
    private CloudImageMapper cloudImageMapper;

    @Resource
    private ImageClusterRelationsMapper imageClusterRelationsMapper;

    @Resource
    private PluginUtilService pluginUtilService;


    /**
     * Returns available images matching account, region, OS, version and zone. When the region is
     * not the vSphere region, a second query reuses the same request with region and plugin
     * switched to vSphere, and those images are appended, so vSphere templates are offered
     * alongside any other region's images.
     */
    List<ImageDTO> listImage(String accountId, String region, String os, String osVersion, String zone) {
        ImageRequest request = new ImageRequest();
        request.setAccountId(accountId);
        request.setExtOs(os);
        request.setExtOsVersion(osVersion);
        request.setRegion(region);
        request.setZone(zone);
        request.setAvailable(true);
        List<ImageDTO> results = extCloudImageMapper.listImage(request);
        if (!StringUtils.equals(region, PluginConstants.IMAGE_REGION.VSPHERE.getName())) {
            request.setRegion(PluginConstants.IMAGE_REGION.VSPHERE.getName());
            request.setPluginName(PluginConstants.PLATFORM.VSPHERE.getName());
            results.addAll(extCloudImageMapper.listImage(request));
        }
        return results;
    }

    public ImageDTO getImageDTOByCloudImageId(String imageId) {
        return extCloudImageMapper.getImageDTOByCloudImageId(imageId);
    }


    /**
     * Either runs the repeat-image query or a normal listing where id, name and region are wrapped
     * in "%" for the mapper. Each image is then enriched with its cluster zones and the datastores
     * of its first relation, the customization of its first VM image row, and display names for OS
     * and OS version from the dictionary.
     */
    public List<ImageDTO> listImageDetail(ImageRequest request) {
        List<ImageDTO> images = new ArrayList<>();
        if (request.getRepeatFlag()) {
            images = extCloudImageMapper.getReaptImages(request);
        } else {
            // wrapIfMissing leaves null or empty values unchanged, so an absent filter stays
            // absent rather than becoming "%%".
            request.setImageId(StringUtils.wrapIfMissing(request.getImageId(), "%"));
            request.setImageName(StringUtils.wrapIfMissing(request.getImageName(), "%"));
            request.setRegion(StringUtils.wrapIfMissing(request.getRegion(), "%"));
            images = extCloudImageMapper.listImage(request);
        }

        ImageClusterRelationsExample example = new ImageClusterRelationsExample();
        VmCloudImageExample vmCloudImageExample = new VmCloudImageExample();
        images.parallelStream().forEachOrdered(imageDTO -> {
            example.clear();
            example.createCriteria().andAccountIdEqualTo(imageDTO.getAccountId()).andRegionEqualTo(imageDTO.getRegion()).andCloudImageIdEqualTo(imageDTO.getId());
            List<ImageClusterRelations> list = imageClusterRelationsMapper.selectByExample(example);
            imageDTO.setClusters(list.parallelStream().map(image-> {
                return image.getZone();
            }).collect(Collectors.toList()));
            if (CollectionUtils.isNotEmpty(list)){
                imageDTO.setDatastores(list.get(0).getDatastores());
            }

            vmCloudImageExample.clear();
            vmCloudImageExample.createCriteria().andCloudImageIdEqualTo(imageDTO.getId());
            List<VmCloudImage> vmCloudImages = vmCloudImageMapper.selectByExample(vmCloudImageExample);
            if (CollectionUtils.isNotEmpty(vmCloudImages)){
                imageDTO.setCustomization(vmCloudImages.get(0).getCustomization());
            }

        });

        // 获取系统名称
        final Map<String, Map<String, List<Dictionary>>> dictionaryMap = dictionaryService.getDictionaryMap("vm_os", "vm_os_version");
        images.parallelStream()
                .filter(imageDTO -> !StringUtils.isEmpty(imageDTO.getExtOs()))
                .forEach(imageDTO -> {
                    // The version name is looked up in the vm_os_version entries grouped under
                    // this image's OS, matching the entry whose dictionary value equals the stored
                    // version; a missing group or match leaves the name null.
                    imageDTO.setExtOsVersionName(Optional.ofNullable(AccessListHelper.getElement(
                            Optional.ofNullable(dictionaryMap.get("vm_os_version")).map(valueMap -> valueMap.get(imageDTO.getExtOs())).orElse(null),
                            Dictionary::getDictionaryValue,
                            imageDTO.getExtOsVersion()))
                            .map(Dictionary::getDictionaryValue)
                            .orElse(null));
                    // The OS display name is the value of the first vm_os entry grouped under the
                    // image's OS key, or null if there is none.
                    imageDTO.setExtOsName(Optional.ofNullable(AccessListHelper.getFirstElement(
                            Optional.ofNullable(dictionaryMap.get("vm_os")).map(valueMap -> valueMap.get(imageDTO.getExtOs())).orElse(null)))
                            .map(Dictionary::getDictionaryValue).orElse(null));
                });
        return images;
    }

    /**
     * Builds the effective property list for one image: the plugin template with each entry's
     * value replaced by the user value of the same name, compared case-insensitively. For example
     * a template entry {name:"user", value:""} and a stored entry {name:"USER", value:"root"}
     * yield value "root". Throws if the image or its plugin name is missing, or if the result is
     * empty.
     */
    public String getImageProperties(String imageId) {
        // 先获取插件里的模版
        ImageDTO imageDTO = extCloudImageMapper.getImageDTO(imageId);
        if (imageDTO == null || StringUtils.isEmpty(imageDTO.getPluginName())) {
            F2CException.throwException("未找到镜像:" + imageId + "所属插件名");
        }
        String pluginImageProperties = getPluginImageProperties(imageDTO.getPluginName());
        String extPropertiesStr = imageDTO.getExtProperties();
        // 获取用户修改的模版
        if (StringUtils.isNotBlank(extPropertiesStr) && StringUtils.isNotBlank(pluginImageProperties)) {
            JSONArray imageProperties = JSONObject.parseArray(pluginImageProperties);
            JSONArray extProperties = JSONObject.parseArray(extPropertiesStr);
            // Only the first stored entry with a matching name is applied; stored entries with no
            // template counterpart are dropped.
            for (int i = 0; i < imageProperties.size(); i++) {
                for (int j = 0; j < extProperties.size(); j++) {
                    if (StringUtils.equalsIgnoreCase(imageProperties.getJSONObject(i).getString("name"), extProperties.getJSONObject(j).getString("name"))) {
                        imageProperties.getJSONObject(i).put("value", extProperties.getJSONObject(j).getString("value"));
                        break;
                    }
                }
            }
            pluginImageProperties = JSONArray.toJSONString(imageProperties);
        }

        if (StringUtils.isEmpty(pluginImageProperties)) {
            F2CException.throwException("无法获取镜像属性，插件返回空");
        }
        return pluginImageProperties;
    }

    /**
     * Returns the cached template for the plugin or builds it from the "data" array of the
     * plugin's getPageTemplate("vm") result, keeping only entries whose imageProperty flag is
     * true. On any error it logs and returns null without caching, so the next call tries the
     * plugin again.
     */
    public String getPluginImageProperties(String pluginName) {
        String imageProperties = imagePropertyMap.get(pluginName);
        if (imageProperties == null) {
            try {
                JSONArray jsonArray = new JSONArray();
                final ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(pluginName);
                final JSONArray launchConfigration = JSONObject.parseObject((String) pluginService.executePluginMethod(cp, "getPageTemplate", "vm")).getJSONArray("data");
                for (int i = 0; i < launchConfigration.size(); i++) {
                    JSONObject jsonObject = launchConfigration.getJSONObject(i);
                    if (jsonObject.getBoolean("imageProperty") != null && jsonObject.getBoolean("imageProperty") == true) {
                        jsonArray.add(jsonObject);
                    }
                }
                imageProperties = JSONObject.toJSONString(jsonArray);
                // putIfAbsent keeps the first stored value if two threads build the same template
                // concurrently.
                imagePropertyMap.putIfAbsent(pluginName, imageProperties);
            } catch (Exception e) {
                LogUtil.getLogger().error("failed to getImageProperties", e);
            }
        }
        return imageProperties;
    }

    /**
     * 更新镜像信息
     * @param extImage
     */
    public void updateImage(ImageDTO extImage){
        VmCloudImage vmCloudImage = new VmCloudImage();
        vmCloudImage.setCloudImageId(extImage.getId());
        vmCloudImage.setOs(extImage.getExtOs());
        vmCloudImage.setOsVersion(extImage.getExtOsVersion());
        vmCloudImage.setExtProperties(extImage.getExtProperties());
        vmCloudImage.setCustomization(extImage.getCustomization());
        vmCloudImage.setAvailable(extImage.getAvailable());
        VmCloudImageExample vmCloudImageExample = new VmCloudImageExample();
        vmCloudImageExample.createCriteria().andCloudImageIdEqualTo(extImage.getId());
        List<VmCloudImage> cloudImageList = vmCloudImageMapper.selectByExample(vmCloudImageExample);
        if (CollectionUtils.isEmpty(cloudImageList)){
            vmCloudImage.setId(UUIDUtil.newUUID());
            vmCloudImageMapper.insertSelective(vmCloudImage);
        }
        else {
            if (StringUtils.isEmpty(vmCloudImage.getOs())||StringUtils.isEmpty(vmCloudImage.getOsVersion())) {
                vmCloudImageMapper.deleteByExample(vmCloudImageExample);
            }else {
                vmCloudImage.setId(cloudImageList.get(0).getId());
                vmCloudImageMapper.updateByExampleWithBLOBs(vmCloudImage, vmCloudImageExample);
            }
        }
        //修改本地盘配置
        CloudImage cloudImage =  cloudImageMapper.selectByPrimaryKey(vmCloudImage.getCloudImageId());
        if (cloudImage != null){
            cloudImage.setSystemDisk(extImage.getSystemDisk());
            cloudImageMapper.updateByPrimaryKeySelective(cloudImage);
            OperationLogService.log(null, cloudImage.getId(), cloudImage.getImageName(), "VM_IMAGE", "更新", null);
        }
    }

    /**
     * 批量更新镜像信息
     * @param imageDTO
     */
    public void batchUpdateImage(ImageDTO imageDTO){
        if(CollectionUtils.isNotEmpty(imageDTO.getIds())){
            for (String imageId : imageDTO.getIds()){
                imageDTO.setId(imageId);
                updateImage(imageDTO);
            }
        }
    }


    /**
     * 导出资源详情
     *
     * @param request
     * @return
     */
    public byte[] exportCloudImages(ExcelExportRequest request) throws Exception {
        List<ExcelExportRequest.Column> columns = request.getColumns();
        ImageRequest imageRequest = new ImageRequest();
        Map<String, Object> params = request.getParams();
        if(MapUtils.isNotEmpty(params)){
            BeanUtils.populate(imageRequest, params);
        }
        List<ImageDTO> imageDTOS = listImageDetail(imageRequest);
        final List<List<Object>> data = imageDTOS.stream().map(imageDTO -> {
            return new ArrayList<Object>() {
                {
                    columns.forEach(column -> {
                        try {
                            switch (column.getKey()) {
                                case "account.id":
                                    add(imageDTO.getAccountId());
                                    break;
                                default:
                                    add(MethodUtils.invokeMethod(imageDTO, "get" + StringUtils.capitalize(ExcelExportUtils.underlineToCamelCase(column.getKey()))));
                            }
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            LogUtil.error("导出 cloud_image excel error: ", ExceptionUtils.getStackTrace(e));
                        }
                    });
                }
            };
        }).collect(Collectors.toList());
        return ExcelExportUtils.exportExcelData("资源详情", request.getColumns().stream().map(ExcelExportRequest.Column::getValue).collect(Collectors.toList()), data);
    }
    /**
     * 获取所有的regions
     *
     * @return
     */
    public List<Map<String, String>> getRegions(String accountId) {
        CloudImageExample cloudImageExample = new CloudImageExample();
        if (StringUtils.isNotBlank(accountId)){
            cloudImageExample.createCriteria().andAccountIdEqualTo(accountId);
        }
        List<CloudImage> cloudImageList = cloudImageMapper.selectByExample(cloudImageExample);
        Set<String> regionSet = cloudImageList.stream().map(CloudImage::getRegion).collect(Collectors.toSet());
        return regionSet.stream().map(region -> {
            Map<String, String> tmp = new HashMap<>(1);
            tmp.put("region", region);
            return tmp;
        }).collect(Collectors.toList());
    }

    /**
     * 根据accountId获取 所有的zones
     *
     * @param accountId
     * @return
     */
    public List<Map<String, String>> getZones(String accountId,String region) {
        ImageClusterRelationsExample example = new ImageClusterRelationsExample();
        ImageClusterRelationsExample.Criteria criteria = example.createCriteria();
        if (StringUtils.isNotBlank(accountId)){
            criteria.andAccountIdEqualTo(accountId);
        }
        if (StringUtils.isNotBlank(region)){
            criteria.andRegionEqualTo(region);
        }

        List<ImageClusterRelations> cloudImageList = imageClusterRelationsMapper.selectByExample(example);
        Set<String> regionSet = cloudImageList.stream().map(ImageClusterRelations::getZone).collect(Collectors.toSet());
        return regionSet.stream().map(zone -> {
            Map<String, String> tmp = new HashMap<>(1);
            tmp.put("zone", zone);
            return tmp;
        }).collect(Collectors.toList());
    }


    /**
     * 批量启用/禁用
     * @param ids
     * @param status
     */
    public void batchAvailable( JSONArray ids, Boolean status) throws Exception {
        HashMap<String,Boolean> cloudImageStatus = new HashMap<>();
        HashMap<String,String> regionMap = new HashMap<>();
        HashMap<String,String> accountMap = new HashMap<>();
        VmCloudImageExample vmCloudImageExample = new VmCloudImageExample(){{
            List<String> id = ids.toJavaList(CloudImage.class).stream().map(CloudImage::getId).collect(Collectors.toList());
            createCriteria().andCloudImageIdIn(id);
            id.forEach(image -> cloudImageStatus.put(image, !status));
        }};
        List<VmCloudImage> vmCloudImages = vmCloudImageMapper.selectByExample(vmCloudImageExample);
        List<String> imageNames = new ArrayList<>();
        vmCloudImages.forEach( vmCloudImage -> {
            // An image without stored properties is checked against the merged plugin template,
            // which may throw if the plugin supplies none.
            if (StringUtils.isBlank(vmCloudImage.getExtProperties())) {
                vmCloudImage.setExtProperties(getImageProperties(vmCloudImage.getCloudImageId()));
            }
            if (status) {
                if(vaildateImageProperties(vmCloudImage)){
                    cloudImageStatus.put(vmCloudImage.getCloudImageId(),true);
                };
            }
        });
        for (String cloudImageId : cloudImageStatus.keySet ()){
            CloudImage cloudImage = cloudImageMapper.selectByPrimaryKey(cloudImageId);
            if (cloudImageStatus.get(cloudImageId) == false){
                imageNames.add(cloudImage.getImageName());
            }
            regionMap.put(cloudImage.getId(),cloudImage.getRegion());
            accountMap.put(cloudImage.getId(),cloudImage.getAccountId());
        }

        if(imageNames.size() >0){
            throw new Exception(String.format("以下镜像没有配置必要参数 %s 无法启用",imageNames.toString()));
        }

        // Before enabling, each selected image's OS, version, region and account are used to find
        // currently available matching images, and all of those are marked unavailable, so the
        // selected images are enabled afterwards in their place.
        if (status){
            vmCloudImages.forEach(vmCloudImage -> {
                ImageRequest imageRequest = new ImageRequest();
                imageRequest.setAvailable(true);
                imageRequest.setExtOs(vmCloudImage.getOs());
                imageRequest.setExtOsVersion(vmCloudImage.getOsVersion());
                imageRequest.setRegion(regionMap.get(vmCloudImage.getCloudImageId()));
                imageRequest.setAccountId(accountMap.get(vmCloudImage.getCloudImageId()));
                List<ImageDTO> imageDTOS = listImageDetail(imageRequest);
                List<String> cloudIds = (Optional.ofNullable(imageDTOS)).orElse(imageDTOS).stream().map(CloudImage::getId).collect(Collectors.toList());
                if(cloudIds.size() > 0){
                    VmCloudImageExample example = new VmCloudImageExample(){{
                        createCriteria().andCloudImageIdIn(cloudIds);
                    }};
                    vmCloudImageMapper.updateByExampleSelective(
                            new VmCloudImage(){{
                                setAvailable(false);
                            }},example);
                }
            });
        }
        if(ids.size() > 0){
            vmCloudImageMapper.updateByExampleSelective(
                    new VmCloudImage(){{
                        setAvailable(status);
                    }},vmCloudImageExample);
        }
    }

    /**
     * Blank values are filled from defaultValue in the parsed copy only; the stored JSON is not
     * changed. The result is false if any entry marked required still has a blank value, and true
     * when the properties are null or empty.
     */
    private Boolean vaildateImageProperties(VmCloudImage vmCloudImage){
        JSONArray properties = JSONObject.parseArray(vmCloudImage.getExtProperties());
        if(properties != null){
            for (int i=0;i<properties.size ();i++){
                JSONObject proper = properties.getJSONObject(i);
                if (StringUtils.isBlank(proper.getString("value"))){
                    proper.put("value",proper.getString("defaultValue"));
                }
            }
        }
        Boolean flag = true;
        if (properties != null){
            for (int i=0;i<properties.size ();i++){
                JSONObject proper = properties.getJSONObject(i);
                if (proper.containsKey("required") && proper.getBoolean("required") && StringUtils.isBlank(proper.getString("value"))){
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * Asks the account's plugin to rename via the custom method resetVmname, passing the current
     * image name as instanceId. The new name is saved only when the plugin returns "success",
     * ignoring case; any other result leaves the record unchanged.
     */
    public void editImageName(String id,String newImageName) throws Exception {

        CloudImage cloudImage = cloudImageMapper.selectByPrimaryKey(id);
        JSONObject object = new JSONObject();
        object.put("instanceId", cloudImage.getImageName());
        object.put("newVmname", newImageName);

        String result = (String) pluginUtilService.invokeCustomMethod(cloudImage.getAccountId(),"resetVmname",object);
        if (result != null && result.equalsIgnoreCase("success")) {
            cloudImage.setImageName(newImageName);
            cloudImageMapper.updateByPrimaryKey(cloudImage);
        }

    }

}
