/*
 * Exposes read-only catalog product endpoints under catalog-product, and each one passes straight
 * to ProductService with no logic of its own. Listing needs the CATALOG_PRODUCT:READ permission.
 * The two detail lookups and the tag-key lookup need CATALOG_PRODUCT:APPLY instead, so a caller
 * who can list products may still be refused a product's detail or its tag keys.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.base.domain.ProductWithBLOBs;
import com.bralelor.vm.dto.ProductDTO;
import com.bralelor.vm.service.ProductService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 浏览商品
 */

@RestController
@RequestMapping("catalog-product")
@Api(tags = "浏览产品")
public class CatalogProductController {

    @Resource
    private ProductService productService;

    /**
     * 获取普通虚拟机产品列表
     * @return
     */
    @GetMapping(value = "list")
    @RequiresPermissions("CATALOG_PRODUCT:READ")
    @ApiOperation("产品列表")
    public List<ProductDTO> listProducts() {
        return productService.listCatalogProduct();
    }

    /**
     * 获取普通虚拟机产品详情
     * @param productId
     * @return
     */
    @GetMapping("detail/{productId}")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    @ApiOperation("产品详情")
    public ProductWithBLOBs getCatalogProductDetail(@PathVariable String productId) {
        // Returns the full product record with its large-text columns, not the ProductDTO shape
        // that the list endpoint gives back.
        return this.productService.getCatalogProductDetail(productId);
    }

    /**
     * 获取集群虚拟机产品详情
     * @param productId
     * @return
     */
    @GetMapping("detail/cluster/{productId}")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    @ApiOperation("服务编排产品详情")
    public ProductWithBLOBs getCatalogClusterProductDetail(@PathVariable String productId) {
        return this.productService.getCatalogClusterProductDetail(productId);
    }

    /**
     * The platform is taken verbatim from the path and handed to the service. Because the result
     * is a Set, each tag key appears at most once in the response.
     */
    @GetMapping("list/tag/key/{platform}")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    @ApiOperation("根据平台类型获取资源池标签Key")
    public Set<String> getResourcePoolTagKeys(@PathVariable String platform) {
        return productService.listTagKeysByPlatform(platform);
    }
}
