/*
 * Synchronizes a cloud account's images from its provider plugin into the local image tables and
 * keeps their OS mappings and cluster links current. syncCloudImage fetches images through SyncJob
 * and passes them to saveCloudImage. saveCloudImage upserts each image into cloud_image and, only
 * for images without a vm_cloud_image row, guesses an OS and version from the image name. It then
 * links each image to the account's clusters in the image's zones and deletes rows whose
 * lastSyncTimestamp predates this run. The imageAvailable map is shared state across calls and
 * decides whether new OS mappings start out available.
 */
package com.bralelor.vm.service.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudCluster;
import com.bralelor.commons.server.base.domain.CloudClusterExample;
import com.bralelor.commons.server.base.domain.CloudImage;
import com.bralelor.commons.server.base.domain.CloudImageExample;
import com.bralelor.commons.server.base.domain.Dictionary;
import com.bralelor.commons.server.base.domain.Plugin;
import com.bralelor.commons.server.base.mapper.CloudClusterMapper;
import com.bralelor.commons.server.base.mapper.CloudImageMapper;
import com.bralelor.commons.server.base.mapper.PluginMapper;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.ConvertUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CImage;
import com.bralelor.sdk.model.Request;
import com.bralelor.vm.base.domain.ImageClusterRelations;
import com.bralelor.vm.base.domain.ImageClusterRelationsExample;
import com.bralelor.vm.base.domain.VmCloudImage;
import com.bralelor.vm.base.domain.VmCloudImageExample;
import com.bralelor.vm.base.mapper.ImageClusterRelationsMapper;
import com.bralelor.vm.base.mapper.VmCloudImageMapper;
import com.bralelor.vm.base.mapper.ext.ExtCloudImageMapper;
import com.bralelor.vm.dto.DictionaryOsDTO;
import com.bralelor.vm.dto.ImageDTO;
import com.bralelor.vm.dto.request.ImageRequest;
import com.bralelor.vm.service.DictionaryService;
import com.bralelor.vm.service.ImageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudImageService {

    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private CloudImageMapper cloudImageMapper;
    @Resource
    private VmCloudImageMapper vmCloudImageMapper;
    @Resource
    private CloudAccountService cloudAccountService;
    @Resource
    private ImageClusterRelationsMapper imageClusterRelationsMapper;
    @Resource
    private CloudClusterMapper cloudClusterMapper;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private ImageService imageService;
    @Resource
    private PluginMapper pluginMapper;
    @Resource
    private ExtCloudImageMapper extCloudImageMapper;

    /**
     * Maps plugin name to whether images of that plugin's accounts start out available. It is
     * lazily filled by initImageAvaiableMap and kept on the service instance between syncs.
     */
    private HashMap<String, Boolean> imageAvailable = null;

    /**
     * Synchronized, so two image syncs on this service instance never run at once. The provider's
     * getF2CImages result reaches saveCloudImage through the SyncJob.
     */
    public synchronized void syncCloudImage(CloudAccount cloudAccount) {
        SyncJob.<List<F2CImage>>build(this.cloudProviderManager, cloudAccount)
                .runWithRequest(new Request(), ICloudProvider::getF2CImages, this::saveCloudImage, SyncJobType.IMAGE);
    }

    /**
     * Deletes vm_cloud_image rows before their cloud_image rows, matched by cloud_image id. It
     * returns early when the accounts have no images, so no IN query is built from an empty list.
     */
    public void deleteCloudImageByCloudAccountIds(List<String> idList) {
        CloudImageExample cloudImageExample = new CloudImageExample();
        cloudImageExample.createCriteria().andAccountIdIn(idList);
        List<CloudImage> cloudImages = cloudImageMapper.selectByExample(cloudImageExample);
        if (CollectionUtils.isEmpty(cloudImages)) {
            return;
        }

        VmCloudImageExample vmCloudImageExample = new VmCloudImageExample();
        vmCloudImageExample.createCriteria().andCloudImageIdIn(cloudImages.stream().map(CloudImage::getId).collect(Collectors.toList()));
        vmCloudImageMapper.deleteByExample(vmCloudImageExample);
        cloudImageMapper.deleteByExample(cloudImageExample);
    }

    /**
     * Upserts every fetched image and creates an OS mapping for images that lack one. It then
     * links the image to clusters and purges rows older than lastSyncTimestamp. A null image list
     * is treated as empty, so the purge still removes every older row of the account.
     */
    public void saveCloudImage(CloudAccount cloudAccount, List<F2CImage> images, Long lastSyncTimestamp) {
        // The plugin availability map is built once and rebuilt when the account's plugin is missing from it.
        if(imageAvailable==null || !imageAvailable.containsKey(cloudAccount.getPluginName())){
            imageAvailable = initImageAvaiableMap();
        }
        CloudImageExample example = new CloudImageExample();
        ImageClusterRelationsExample imageClusterRelationsExample = new ImageClusterRelationsExample();
        String accountId = cloudAccount.getId();

        // An account with no stored images is on its first sync; initFlag then allows a newly
        // found image to replace an already available one of the same OS and version.
        List<CloudImage> cloudImages = cloudImageMapper.selectByExample(new CloudImageExample() {{
            createCriteria().andAccountIdEqualTo(cloudAccount.getId());
        }});
        Boolean initFlagtmp = false;
        if(cloudImages.size()==0){
            initFlagtmp = true;
        }
        // Copied into a second variable so the lambda below can read it as an effectively final
        // value.
        Boolean initFlag = initFlagtmp;
        List<DictionaryOsDTO> osList = dictionaryService.getOsCategory();
        HashMap<String,List<String>> osVersion = new HashMap<>();
        // Index i in oss lines up with index i in osList, which later supplies the dictionary key
        // for the chosen OS.
        List<String> oss = osList .stream().map(Dictionary::getDictionaryValue).collect(Collectors.toList());
        if (osList!=null) {
            // Maps each OS dictionary value to the values of its versions, looked up by the
            // matching loop.
            osList.forEach(os->osVersion.put(os.getDictionaryValue(),os.getVersionList().stream().map(Dictionary::getDictionaryValue).collect(Collectors.toList())));
        }

        Optional.ofNullable(images).orElse(new ArrayList<>()).forEach(image -> {
            try {
                if (StringUtils.isEmpty(image.getRegion())) {
                    // Throwing here lands in the catch below, which logs and rethrows, so one
                    // image without a region aborts the whole save.
                    F2CException.throwException("同步镜像失败，region为空, accountId: " + cloudAccount.getId() + "，imageId: " + image.getId());
                }

                CloudImage cloudImage = ConvertUtils.image(image);
                String imageId = cloudImage.getImageId();
                cloudImage.setLastSyncTimestamp(lastSyncTimestamp);
                cloudImage.setWorkspaceId("root");
                // The same example object is reused for every image, so it must be cleared before
                // new criteria are added.
                example.clear();
                example.createCriteria()
                        .andAccountIdEqualTo(accountId)
                        .andRegionEqualTo(image.getRegion())
                        .andImageIdEqualTo(imageId);
                // Matches on account, region and provider image id. Zero updated rows means the
                // image is new and is inserted with a fresh UUID. Otherwise the stored row is
                // re-read, because the converted object carries no local id.
                int rows = cloudImageMapper.updateByExampleSelective(cloudImage, example);

                if (rows == 0) {
                    cloudImage.setId(UUIDUtil.newUUID());
                    cloudImage.setAccountId(accountId);
                    cloudImageMapper.insertSelective(cloudImage);
                }else {
                    cloudImage = cloudImageMapper.selectByExample(example).get(0);
                }

                VmCloudImageExample vmCloudImageExample1 = new VmCloudImageExample();
                vmCloudImageExample1.createCriteria().andCloudImageIdEqualTo(cloudImage.getId());
                List<VmCloudImage> vmCloudImages = vmCloudImageMapper.selectByExample(vmCloudImageExample1);

                // OS detection runs only for images with no vm_cloud_image row yet, so existing
                // mappings are never re-evaluated.
                if(vmCloudImages.size()==0) {

                    String imageName = cloudImage.getImageName();
                    Boolean flag = false;
                    // The keyword is the first three characters for OS names containing "win",
                    // otherwise the first four characters trimmed. For example, "Windows" gives
                    // "Win" and "CentOS" gives "Cent".
                    for(int i =0;i<oss.size();i++) {
                        String os = null;
                        if(StringUtils.containsIgnoreCase(oss.get(i),"win")){
                            os = oss.get(i).substring(0,3);
                        }else{
                            os = oss.get(i).substring(0,4).trim();
                        }
                        VmCloudImage vmCloudImage =null;
                        // Case-insensitive keyword match against the image name; if no version
                        // also matches, the next OS is tried.
                        if(StringUtils.containsIgnoreCase(imageName,os)){
                            List<String> versions = osVersion.get(oss.get(i));
                            for(int j =0;j<versions.size();j++) {
                                String version = versions.get(j);
                                String tmpVerion = "";
                                // Whitespace is removed from the version, so "Server 2016" becomes
                                // "Server2016".
                                String[] tmpVs = version.split("\\s+");
                                for(int k=0;k<tmpVs.length;k++){
                                    tmpVerion = tmpVerion + tmpVs[k];
                                }
                                // A non-Windows version without a dot gets a trailing dot, e.g.
                                // "7" becomes "7.". This keeps it from matching digits such as
                                // "70" in the name. The untrimmed version is used here.
                                if(!StringUtils.containsIgnoreCase(version,".")&&!StringUtils.containsIgnoreCase(os,"win")) {
                                    tmpVerion = version+".";
                                }
                                // Removes "64", "32", digit runs of five or more and whitespace,
                                // then joins the parts. "CentOS 7.6 64bit" becomes "CentOS7.6bit",
                                // which contains "7.", so version "7" matches.
                                String[] split = imageName.split("64|32|[0-9]{5,}|\\s+");
                                String tmpName = "";
                                for(int k =0;k<split.length;k++){
                                    tmpName=tmpName+split[k];
                                }
                                // The version loop does not stop on a match, so the last matching
                                // version in dictionary order becomes the mapping.
                                if(StringUtils.containsIgnoreCase(tmpName,tmpVerion)){
                                    flag = true;

                                    vmCloudImage = new VmCloudImage();
                                    vmCloudImage.setCloudImageId(cloudImage.getId());
                                    vmCloudImage.setOs(osList.get(i).getDictionaryKey());
                                    vmCloudImage.setOsVersion(version);
                                    vmCloudImage.setId(UUIDUtil.newUUID());

                                    // A new mapping starts out available only when the account's
                                    // plugin has no loginUser image property.
                                    if(imageAvailable.get(cloudAccount.getPluginName())){
                                        vmCloudImage.setAvailable(true);
                                    }
                                    else{
                                        vmCloudImage.setAvailable(false);
                                    }
                                }
                            }
                            // Reached only for an OS whose keyword and some version both matched;
                            // vmCloudImage is reset for each OS, while flag is not.
                            if(flag && vmCloudImage!=null) {
                                // 查询同账号、同区域、同系统及版本下已启用的镜像
                                ImageRequest imageRequest = new ImageRequest();
                                imageRequest.setAccountId(cloudAccount.getId());
                                imageRequest.setExtOsVersion(vmCloudImage.getOsVersion());
                                imageRequest.setRegion(cloudImage.getRegion());
                                imageRequest.setExtOs(vmCloudImage.getOs());
                                imageRequest.setAvailable(true);
                                List<ImageDTO> imageDTOS = extCloudImageMapper.listImage(imageRequest);
                                if (imageDTOS.size() > 0) {
                                    ImageDTO imageDTO = imageDTOS.get(0);
                                    //首次同步时，若已启用镜像名不含64而新镜像名含64，或系统关键字在已启用镜像名中的位置更靠后，则改用新镜像作为可用镜像
                                    if (initFlag && ((!imageDTO.getImageName().contains("64") && cloudImage.getImageName().contains("64")) || ((imageDTO.getImageName().toUpperCase().indexOf(imageDTO.getExtOs().substring(0,3).toUpperCase())>-1 && imageDTO.getImageName().toUpperCase().indexOf(imageDTO.getExtOs().substring(0,3).toUpperCase())>cloudImage.getImageName().toUpperCase().indexOf(vmCloudImage.getOs().substring(0,3).toUpperCase()))))&& vmCloudImage.getAvailable()) {
                                        vmCloudImage.setAvailable(true);
                                        imageDTO.setAvailable(false);
                                        // Turns off availability in the database for the replaced
                                        // image; the setAvailable call on the DTO only changes the
                                        // in-memory copy.
                                        vmCloudImageMapper.updateByExampleSelective(new VmCloudImage(){{setAvailable(false);}},new VmCloudImageExample(){{createCriteria().andCloudImageIdEqualTo(imageDTO.getId());}});
                                    } else {
                                        vmCloudImage.setAvailable(false);
                                    }
                                }
                                vmCloudImageMapper.insertSelective(vmCloudImage);
                                // At most one OS mapping is inserted per image: the first OS in
                                // dictionary order with a keyword and version match.
                                break;
                            }
                        }
                    }
                }


                // Name, region and datastores come from the provider image, while the local cloud
                // image id links the relation to the row upserted above.
                ImageClusterRelations imageClusterRelations = fromF2CImage(image);
                imageClusterRelations.setCloudImageId(cloudImage.getId());
                imageClusterRelations.setAccountId(accountId);
                imageClusterRelations.setLastSyncTimestamp(lastSyncTimestamp);

                CloudClusterExample cloudClusterExample = new CloudClusterExample();
                Set<String> zones = image.getZones();
                // Images without zones get no cluster relations, and any older relations they had
                // are removed by the purge below.
                if (CollectionUtils.isNotEmpty(zones)) {
                    cloudClusterExample.createCriteria()
                            .andAccountIdEqualTo(accountId)
                            .andRegionEqualTo(image.getRegion())
                            .andZoneIn(Arrays.asList(zones.toArray(new String[zones.size()])));

                    for (CloudCluster cloudCluster : cloudClusterMapper.selectByExample(cloudClusterExample)) {
                        // The same relations object is reused for each cluster, so the id is
                        // cleared to keep the selective update from writing the previous cluster's
                        // id.
                        imageClusterRelations.setId(null);
                        imageClusterRelations.setClusterId(cloudCluster.getId());
                        imageClusterRelations.setZone(cloudCluster.getZone());
                        // update image_cluster_relations
                        imageClusterRelationsExample.clear();
                        imageClusterRelationsExample.createCriteria()
                                .andAccountIdEqualTo(accountId).andRegionEqualTo(image.getRegion())
                                .andCloudImageIdEqualTo(cloudImage.getId())
                                .andClusterIdEqualTo(cloudCluster.getId());
                        // Upserts per account, region, image and cluster; zero updated rows means
                        // a new link, which gets a fresh UUID.
                        rows = imageClusterRelationsMapper.updateByExampleSelective(imageClusterRelations, imageClusterRelationsExample);
                        // insert image_cluster_relations
                        if (rows == 0) {
                            imageClusterRelations.setId(UUIDUtil.newUUID());
                            imageClusterRelations.setAccountId(accountId);
                            imageClusterRelationsMapper.insertSelective(imageClusterRelations);
                        }
                    }
                }
            } catch (Exception e) {
               LogUtil.error("保存 cloud_image 失败，imageId:{}, 错误:{}", image.getId(), ExceptionUtils.getStackTrace(e));
                F2CException.throwException(e);
            }
        });


        // Both example objects are reused for the purge, so the criteria left from the loop must
        // be dropped first.
        example.clear();
        imageClusterRelationsExample.clear();

        // select stale records by lastSyncTimestamp, or all records if the account no longer exists
        if (cloudAccountService.selectAccountById(accountId) == null) {
            example.createCriteria().andAccountIdEqualTo(accountId);
            imageClusterRelationsExample.createCriteria().andAccountIdEqualTo(accountId);
        } else {
            example.createCriteria().andAccountIdEqualTo(accountId).andLastSyncTimestampLessThan(lastSyncTimestamp);
            imageClusterRelationsExample.createCriteria().andAccountIdEqualTo(accountId).andLastSyncTimestampLessThan(lastSyncTimestamp);
        }
        // delete image_cluster_relations
        imageClusterRelationsMapper.deleteByExample(imageClusterRelationsExample);

        // delete cloud_image
        List<String> ids = cloudImageMapper.selectByExample(example).stream().map(CloudImage::getId).collect(Collectors.toList());
        // The "-1" entry keeps both IN lists non-empty even when no stale image is found.
        ids.add("-1");
        example.clear();
        example.createCriteria().andIdIn(new ArrayList<>(ids));
        cloudImageMapper.deleteByExample(example);
        // delete vm_cloud_image
        VmCloudImageExample vmCloudImageExample = new VmCloudImageExample();
        vmCloudImageExample.createCriteria().andCloudImageIdIn(new ArrayList<>(ids));
        // Mappings are removed by the ids collected before cloud_image was purged, since those
        // rows can no longer be queried afterwards.
        vmCloudImageMapper.deleteByExample(vmCloudImageExample);
    }

    /**
     * Copies name and region and joins the datastore names in set iteration order with no
     * separator, e.g. {"ds1","ds2"} gives "ds1ds2". A null or empty set gives "".
     */
    private ImageClusterRelations fromF2CImage(F2CImage f2CImage) {
        ImageClusterRelations imageClusterRelations = new ImageClusterRelations();
        imageClusterRelations.setCloudImageName(f2CImage.getName());
        imageClusterRelations.setRegion(f2CImage.getRegion());
        Set<String> datastoreNameSet = f2CImage.getDatastores();

        StringBuilder datastoreNames = new StringBuilder();
        if (CollectionUtils.isNotEmpty(datastoreNameSet)) {
            Iterator<String> iterator = datastoreNameSet.iterator();
            while (iterator.hasNext()) {
                datastoreNames.append(iterator.next());
            }
        }
        imageClusterRelations.setDatastores(datastoreNames.toString());
        return imageClusterRelations;
    }

    /**
     * Only infrastructure plugins get an entry. A plugin is false when any of its image properties
     * has the name "loginUser", ignoring case, and true otherwise, including when the properties
     * parse to null. The return inside the lambda skips to the next plugin, so a false entry is
     * never overwritten.
     */
    private HashMap<String,Boolean> initImageAvaiableMap(){
        List<Plugin> plugins = pluginMapper.selectByExample(null);
        HashMap<String,Boolean> imageMap = new HashMap<>();
        plugins.forEach(plugin -> {
            if (PluginConstants.Type.infrastructure.name().equals(plugin.getPluginType())) {
                JSONArray imageProperties = JSONObject.parseArray(imageService.getPluginImageProperties(plugin.getName()));
                if(imageProperties!=null) {
                    for (int i = 0; i < imageProperties.size(); i++){
                        if(StringUtils.equalsIgnoreCase(imageProperties.getJSONObject(i).getString("name"),"loginUser")){
                            imageMap.put(plugin.getName(),false);
                            return;
                        }
                    }
                }
                imageMap.put(plugin.getName(),true);
            }
        });
        return imageMap;
    }
}
