/*
 * Exposes the image endpoints under "image": a paged listing, region and zone lookups, single and
 * batch edits, renaming, availability switching, a properties lookup and spreadsheet export. Every
 * handler forwards straight to the injected ImageService and returns its result, so the controller
 * keeps no state beyond that service. Shiro permission annotations gate access method by method.
 * The paged listing relies on PageHelper's thread-bound page being set immediately before the
 * service query it is meant to limit.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.model.ExcelExportRequest;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.dto.ImageDTO;
import com.bralelor.vm.dto.request.ImageRequest;
import com.bralelor.vm.service.ImageService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("image")
@Api(tags = "镜像管理")
public class ImageController {

    @Resource
    private ImageService imageService;

    @PostMapping("list/{goPage}/{pageSize}")
    @ApiOperation("查看镜像")
    public Pager<List<ImageDTO>> selectImages(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody ImageRequest request) {
        // PageHelper keeps this page request on the current thread and applies it to the next
        // MyBatis query, so it must come right before listImageDetail. The true argument also
        // requests a total count: goPage 2 with pageSize 10 yields rows 11 to 20 plus the overall
        // total.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, imageService.listImageDetail(request));
    }

    @GetMapping("region/list")
    @RequiresPermissions("CLOUD_IMAGE_READ:READ")
    @ApiOperation("查询镜像表中的region")
    public List<Map<String, String>> getRegions(@RequestParam(value = "accountId", required = false) String accountId) {
        // accountId is optional, so when it is absent the service receives null.
        return imageService.getRegions(accountId);
    }

    @GetMapping("zone/list")
    @RequiresPermissions("CLOUD_IMAGE_READ:READ")
    @ApiOperation("查询镜像表中的zone")
    public List<Map<String, String>> getZone(
            @RequestParam(value = "accountId", required = false) String accountId,
            @RequestParam(value = "region", required = false) String region) {
        // accountId and region are both optional, and either may reach the service as null.
        return imageService.getZones(accountId, region);
    }

    @PostMapping("edit")
    @RequiresPermissions("CLOUD_IMAGE_READ:READ+EDIT")
    @ApiOperation("编辑镜像")
    public void editImage(@RequestBody ImageDTO imageDTO) {
        imageService.updateImage(imageDTO);
    }

    @PostMapping("batchEdit")
    @RequiresPermissions("CLOUD_IMAGE_READ:READ+EDIT")
    @ApiOperation("批量编辑镜像")
    public void batchEditImage(@RequestBody ImageDTO imageDTO){
        // A single ImageDTO carries the whole batch edit, and which images it touches is left to
        // batchUpdateImage.
        imageService.batchUpdateImage(imageDTO);
    }

    @GetMapping("properties/{imageId}")
    @RequiresPermissions("CLOUD_IMAGE_READ:READ+EDIT")
    public String getImageProperties(@PathVariable String imageId) {
        return imageService.getImageProperties(imageId);
    }

    @PostMapping("batchAvailable/{status}")
    @RequiresPermissions("CLOUD_IMAGE_READ:READ+EDIT")
    public void batchAvailable(@PathVariable Boolean status, @RequestBody JSONObject imageMap) throws Exception {
        // The body is a JSON object whose "ids" array names the images, and the status from the
        // path is passed alongside it.
        imageService.batchAvailable(imageMap.getJSONArray("ids"), status);
    }

    @PostMapping("name/edit/{id}/{newImageName}")
    @RequiresPermissions("CLOUD_IMAGE_READ:READ+EDIT")
    public void editImageName(@PathVariable String id, @PathVariable String newImageName) throws Exception {
        // Both the id and the new name come from URL path segments, so with Spring's default
        // matching a name containing "/" would not reach this handler.
        imageService.editImageName(id, newImageName);
    }

    @PostMapping("export")
    @RequiresPermissions("CLOUD_SERVER:READ")
    @ApiOperation("导出镜像列表")
    public ResponseEntity<byte[]> exportCloudServers(@RequestBody ExcelExportRequest request) throws Exception {
        byte[] bytes = imageService.exportCloudImages(request);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The suggested attachment file name is the fixed string 导出, whatever the request asked to
        // export.
        headers.setContentDispositionFormData("attachment", "导出");

        // The response uses status 201 CREATED rather than 200 for a successful download, so
        // clients must treat CREATED as success.
        return ResponseEntity.status(HttpStatus.CREATED).headers(headers).body(bytes);
    }

}
