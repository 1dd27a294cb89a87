/*
 * Exposes product group management over REST under the product-group path. Each handler checks a
 * Shiro permission string, then hands its work straight to ProductGroupService and adds no logic
 * of its own. Paged listing relies on PageHelper's per-thread page setting being in place before
 * the service runs its query. The other handlers pass path IDs and request bodies through
 * unchanged and return the service result as the response body.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.ProductGroup;
import com.bralelor.vm.dto.ProductGroupDTO;
import com.bralelor.vm.service.ProductGroupService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "产品组管理")
@RestController
@RequestMapping("product-group")
public class ProductGroupController {

    /**
     * The only state the controller holds; every handler delegates through this injected
     * reference.
     */
    @Resource
    private ProductGroupService productGroupService;

    @ApiOperation("产品组列表")
    @GetMapping("/list/{goPage}/{pageSize}")
    @RequiresPermissions("PRODUCT_GROUP:READ")
    public Pager<List<ProductGroup>> listProductGroup(@PathVariable int goPage, @PathVariable int pageSize) {
        // PageHelper keeps this page request for the current thread and applies it to the next
        // query run, so it must stay directly before productGroupService.list(). The true flag
        // also runs a count query. For example, goPage 2 and pageSize 10 asks for rows 11 to 20.
        Page<Object> page = PageHelper.startPage(goPage, pageSize, true);
        // Builds the Pager from the page object and the rows just fetched.
        return PageUtils.setPageInfo(page, productGroupService.list());
    }

    @ApiOperation("所有产品组列表")
    @GetMapping("/list/all")
    @RequiresPermissions("PRODUCT_GROUP:READ")
    public List<ProductGroup> listAllProductGroup() {
        // Same service call as the paged listing, but no startPage precedes it, so no page limit
        // is set here.
        return productGroupService.list();
    }

    @ApiOperation("根据产品ID获取授权的所有产品组")
    @GetMapping("/list/all/{productId}")
    @RequiresPermissions("PRODUCT_GROUP:READ")
    public List<String> listAllProductGroupById(@PathVariable String productId) {
        // Returns group IDs only, not ProductGroup objects, for the groups linked to the given
        // product.
        return productGroupService.getProductGroupIdsByProductId(productId);
    }

    @ApiOperation("产品组产品列表")
    @GetMapping(value = "/product/list/{id}")
    @RequiresPermissions("PRODUCT_GROUP:READ+EDIT")
    public List<String> getProductGroupProductIds(@PathVariable String id) {
        return productGroupService.getProductGroupProductIds(id);
    }

    @GetMapping("/workspace/tree/{id}")
    public List<TreeNode> getProductGroupWorkspaceTree(@PathVariable String id) {
        return productGroupService.getProductGroupWorkspaceTree(id);
    }

    @PostMapping("/product/update/{id}")
    @RequiresPermissions("PRODUCT_GROUP:READ+EDIT")
    public void updateProductGroupProduct(@RequestBody List<String> productIds, @PathVariable String id) {
        // The service takes the group ID first and the product ID list second, the reverse of this
        // method's parameter order.
        productGroupService.updateProductGroupProduct(id, productIds);
    }

    @PostMapping("/workspace/tree/update/{id}")
    @RequiresPermissions("PRODUCT_GROUP:READ+EDIT")
    public void updateProductGroupWorkspaceTree(@RequestBody ProductGroupDTO productGroupDTO, @PathVariable String id) {
        // As above, the path ID goes first and the DTO from the body second.
        productGroupService.updateProductGroupWorkspaceTree(id, productGroupDTO);
    }

    @ApiOperation("创建产品组")
    @PostMapping("/add")
    @RequiresPermissions("PRODUCT_GROUP:READ+ADD")
    public ProductGroup insert(@RequestBody ProductGroup productGroup) {
        // The caller receives whatever ProductGroup the service returns after the insert.
        return productGroupService.insert(productGroup);
    }

    @ApiOperation("编辑产品组")
    @PostMapping("/edit")
    @RequiresPermissions("PRODUCT_GROUP:READ+EDIT")
    public void edit(@RequestBody ProductGroup productGroup) {
        productGroupService.edit(productGroup);
    }

    @ApiOperation("删除产品组")
    @PostMapping("/delete")
    @RequiresPermissions("PRODUCT_GROUP:READ+DELETE")
    public void delete(@RequestBody String id) {
        // The whole raw request body is bound as the ID string, so clients send the bare ID rather
        // than a JSON object.
        productGroupService.delete(id);
    }
}
