/*
 * Exposes "bill/calculate", which starts CalculatePriceJob's price calculation on demand, outside
 * its schedule. The endpoint declares no permission check.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.job.CalculatePriceJob;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("bill")
public class BillController {

    @Resource
    CalculatePriceJob calculatePriceJob;


    @GetMapping("/calculate")
    public void calculateResourcePrice() {
        calculatePriceJob.calculateResourcePrice();
    }
}
