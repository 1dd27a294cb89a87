/*
 * Serves REST endpoints for managing products and for filling a launch-configuration form from
 * cloud plugins. Product listing, lookup, deletion, add or edit, status and tag calls go to
 * ProductService, and Shiro permissions guard the ones that change data. The launch-configuration
 * endpoints find an ICloudProvider from a plugin name or from a cloud account. They turn the
 * form's launchConfiguration array of name/value entries into one JSON object string and pass it
 * as the single argument of a plugin method that PluginService invokes by name. Drop-down lookups
 * first check the requested method name against a fixed set, before any account or provider is
 * looked up.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.base.domain.ProductTag;
import com.bralelor.vm.base.domain.ProductWithBLOBs;
import com.bralelor.vm.base.mapper.CloudNetworkMapper;
import com.bralelor.vm.common.constants.PluginConstants;
import com.bralelor.vm.common.constants.ProductConstants;
import com.bralelor.vm.dto.ProductDTO;
import com.bralelor.vm.service.AccountService;
import com.bralelor.vm.service.DbPluginService;
import com.bralelor.vm.service.PluginService;
import com.bralelor.vm.service.ProductService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("product")
@Api(tags = "产品管理")
public class ProductController {
    @Resource
    private ProductService productService;

    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private PluginService pluginService;

    @Resource
    private AccountService accountService;

    /**
     * Used in place of PluginService for drop-down lookups only when the account's plugin name
     * equals the vSphere platform name; it is invoked with the account id instead of a provider.
     */
    @Resource
    private DbPluginService dbPluginService;

    @Resource
    private CloudNetworkMapper networkMapper;

    /** The plugin methods that fill the drop-downs of a launch configuration, the only ones these endpoints run. */
    private static final Set<String> DROP_DOWN_METHODS = Set.of("getRegions", "getClusters", "getFolders", "getCapacity", "getHosts",
            "getDatastores", "getNetworks");

     /**
      * PageHelper.startPage binds a page, with total count enabled, to the current thread, and it
      * applies to the next MyBatis query. It must therefore run right before listProducts queries,
      * with no other query in between.
      */
     @PostMapping("/list/{goPage}/{pageSize}")
    @RequiresPermissions("PRODUCT:READ")
    @ApiOperation(value = "查看产品")
    public Pager<List<ProductDTO>> listProducts(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody Product product) {
        Page page = PageHelper.startPage(goPage, pageSize, true);
        // Combines the totals recorded on the page with the list the service returned.
        return PageUtils.setPageInfo(page, productService.listProducts(product));
    }

    @GetMapping("/list/all")
    public List<Product> listAllProducts() {
        return productService.listAll();
    }

    @GetMapping("/list/all/contains/disabled")
    public List<ProductDTO> listAllAllProducts() {
        return productService.listAllContainsDisabled();
    }

    @GetMapping("/list/all/standard")
    public List<ProductWithBLOBs> listAllProductsWithBlobs() {
        return productService.listAllStandardWithBlobs();
    }

    @GetMapping("delete/{productId}")
    @RequiresPermissions("PRODUCT:READ+DELETE")
    @ApiOperation(value = "删除产品")
    public void deleteProduct(@PathVariable String productId) throws Exception {
       productService.deleteProduct(productId);
    }

    @GetMapping("get/{productId}")
    public Object getProduct(@PathVariable String productId){
        return productService.getProductById(productId);
    }
    @GetMapping("get/catalog/{productId}")
    public Object getCatalogProduct(@PathVariable String productId) {
        return productService.getProductWithMiddlewareListById(productId);
    }

    /**
     * The body is a raw string handed to the service unparsed, and the service decides whether it
     * is an add or an edit.
     */
    @PostMapping("add")
    @RequiresPermissions("PRODUCT:READ+ADD")
    public Product add(@RequestBody String productsStr){
        return productService.addOrEditProduct(productsStr);
    }

    @PostMapping("update")
    @RequiresPermissions("PRODUCT:READ+EDIT")
    @ApiOperation(value = "编辑产品")
    public void update(@RequestBody String sfProductsStr) {
        // Goes through the same add-or-edit path as add but returns nothing, so the saved product
        // is discarded.
        add(sfProductsStr);
    }

    @RequiresPermissions("PRODUCT:READ+ENABLE")
    @GetMapping("enable/{productId}")
    @ApiOperation(value = "发布产品")
    public void enableProduct(@PathVariable  String productId){
        // The status is stored as the enum constant's name string; disableProduct passes DISABLED
        // the same way.
        productService.updateProductStatus(productId, ProductConstants.Status.ENABLED.name());
    }

    @RequiresPermissions("PRODUCT:READ+DISABLE")
    @GetMapping("disable/{productId}")
    @ApiOperation(value = "下架产品")
    public void disableProduct(@PathVariable  String productId){
        productService.updateProductStatus(productId, ProductConstants.Status.DISABLED.name());
    }

    @RequestMapping("tag/save")
    @RequiresPermissions("PRODUCT_TAG:READ+SAVE")
    public Object saveProductTags(@RequestBody ProductTag productTag){
        return productService.saveProductTag(productTag);
    }

    @GetMapping("tag/delete/{tagkey}")
    @RequiresPermissions("PRODUCT_TAG:READ+DELETE")
    public Object deleteProductTags(@PathVariable String tagkey){
        return productService.deleteProductTag(tagkey, null);
    }

    @GetMapping("launch/configuration/plugin/{plugin}/{resourceType}")
    public Object getPluginAttributes(@PathVariable String plugin, @PathVariable String resourceType) throws Exception {
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(plugin);
        // getPageTemplate for the given resourceType is expected to return a JSON string, because
        // the result is cast to String. Only its data field is returned to the client.
        return JSONObject.parseObject((String) pluginService.executePluginMethod(cp, "getPageTemplate", resourceType)).get("data");
    }

    @PostMapping("launch/configuration/plugin/{plugin}/{reflectionMethod}")
    public Object getComboBoxValuesFromPlugin(@PathVariable String reflectionMethod, @PathVariable  String plugin, @RequestBody String params) throws Exception {
        // Runs before the provider lookup, so a name outside the allowed set is reported before
        // anything is invoked by reflection.
        checkDropDownMethod(reflectionMethod);
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(plugin);
        // Holds exactly one argument. It stays {null} when the body is blank, so the plugin method
        // is then called with a null argument.
        Object[] methodparams = new Object[1];
        //json数组转json对象
        if(params != null && params.trim().length() > 0) {
            JSONObject object = new JSONObject();
            JSONArray launchConfigurationObjectJsonArray = JSONObject.parseObject(params).getJSONArray("launchConfiguration");
            for (int i = 0; i < launchConfigurationObjectJsonArray.size(); i++) {
                JSONObject jsonObject = launchConfigurationObjectJsonArray.getJSONObject(i);
                // Entries with no value are dropped, and a later entry with the same name
                // overwrites an earlier one. For example, [{name:region,value:r1},{name:zone}]
                // becomes {"region":"r1"}.
                if(jsonObject.get("value") != null) {
                    object.put(jsonObject.getString("name"), jsonObject.get("value"));
                }
            }
            methodparams[0] = object.toString();
        }
        Object result = pluginService.executePluginMethod(cp, reflectionMethod, methodparams);
        if (result != null) {
            // Any non-null result is serialized to a JSON string, so the client receives either
            // text or null.
            result = JSONObject.toJSONString(result);
        }
        return  result;
    }

    @GetMapping("launch/configuration/account/{accountId}/{resourceType}")
    public Object getAccountPluginAttributes(@PathVariable String accountId, @PathVariable String resourceType) throws Exception {
        CloudAccount cloudAccount = accountService.selectAccountById(accountId);
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        return JSONObject.parseObject((String) pluginService.executePluginMethod(cp, "getPageTemplate", resourceType)).get("data");
    }

    @PostMapping("launch/configuration/account/{accountId}/{reflectionMethod}")
    public Object getComboBoxValues(@PathVariable String reflectionMethod, @PathVariable  String accountId, @RequestBody String params) throws Exception {
        checkDropDownMethod(reflectionMethod);
        CloudAccount cloudAccount = accountService.selectAccountById(accountId);
        Object[] methodparams = new Object[1];
        //json数组转json对象
        if(StringUtils.isNotBlank(params)) {
            JSONObject object = new JSONObject();
            // The credential is added before the form fields, so if putAll brings in an entry
            // named credential it replaces the account's credential.
            object.put("credential", cloudAccount.getCredential());
            JSONArray launchConfigurationObjectJsonArray = JSONObject.parseObject(params).getJSONArray("launchConfiguration");
            object.putAll(pluginService.jsonArrToObject(launchConfigurationObjectJsonArray));
            methodparams[0] = object.toString();
        }

        Object result;
        // The branch is chosen by the account's plugin name. For vSphere, DbPluginService resolves
        // the call from the account id; every other plugin is reached through the provider manager
        // as in getComboBoxValuesFromPlugin.
        if (PluginConstants.PLATFORM.VSPHERE.getName().equals(cloudAccount.getPluginName())) {
            result = dbPluginService.executePluginMethod(accountId, reflectionMethod, methodparams);
        }else {
            ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            result = pluginService.executePluginMethod(cp, reflectionMethod, methodparams);
        }

        if (result != null) {
            result = JSONObject.toJSONString(result);
        }
        return  result;
    }

    /**
     * Passes any name that is not in DROP_DOWN_METHODS to F2CException.throwException, with the
     * rejected name in the message. Both drop-down endpoints call this first.
     */
    private static void checkDropDownMethod(String reflectionMethod) {
        if (!DROP_DOWN_METHODS.contains(reflectionMethod)) {
            F2CException.throwException("不支持的方法：" + reflectionMethod);
        }
    }

    @PostMapping("launch/configuration/validate/{role}/{accountId}")
    public Object validateLaunchConfiguration(@PathVariable String accountId, @PathVariable String role, @RequestBody String params) throws Exception{
        CloudAccount cloudAccount = accountService.selectAccountById(accountId);
        // A missing account is reported with its id before its plugin name is read.
        if (cloudAccount == null) {
            F2CException.throwException("云账号不存在，id：" + accountId);
        }
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        Object[] methodparams = new Object[1];
        JSONObject object = new JSONObject();
        object.put("credential", cloudAccount.getCredential());
        // The role from the path is sent together with the credential and the form fields, so the
        // plugin can validate the configuration for that role.
        object.put("role", role);
        // Unlike the drop-down endpoints, this one parses the body without a blank check, and the
        // body is expected to carry a launchConfiguration array.
        JSONArray launchConfigurationObjectJsonArray = JSONObject.parseObject(params).getJSONArray("launchConfiguration");
        // Uses the same flattening rules as the plugin drop-down endpoint: entries with no value
        // are skipped and the last duplicate name wins.
        for (int i = 0; i < launchConfigurationObjectJsonArray.size(); i++) {
            JSONObject jsonObject = launchConfigurationObjectJsonArray.getJSONObject(i);
            if(jsonObject.get("value") != null) {
                object.put(jsonObject.getString("name"), jsonObject.get("value"));
            }
        }
        methodparams[0] = object.toString();
        return pluginService.executePluginMethod(cp, "validateLaunchInstanceConfiguration", methodparams);
    }

    @RequestMapping("listCustomizationSpec/{accountId}")
    public Object listCustomizationSpec(@PathVariable String accountId) throws Exception {
        CloudAccount cloudAccount = accountService.getCloudAccountByPrimaryKey(accountId);
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        // invokeCustomMethod takes two arguments: the name of the plugin method to run, then that
        // method's own argument array, which here holds one credential JSON string.
        Object[] methodparams = new Object[2];
        try {
            JSONObject object = new JSONObject();
            // The credential is copied onto a fresh CloudAccount, and only the credential string
            // goes into the JSON, so no other account fields reach the plugin.
            CloudAccount credential = new CloudAccount();
            credential.setCredential(cloudAccount.getCredential());
            object.put("credential", credential.getCredential());
            methodparams[0] = "getCustomizationSpecs";
            Object[] methodParams1 = new Object[1];
            methodParams1[0] = object.toJSONString();
            methodparams[1] = methodParams1;
        }catch (Exception e) {
            return false;
        }
        // The plugin's result is returned as is; unlike the drop-down endpoints, it is not
        // converted to a JSON string.
        Object result =  pluginService.executePluginMethod(cp, "invokeCustomMethod", methodparams);
        return  result;
    }
}
