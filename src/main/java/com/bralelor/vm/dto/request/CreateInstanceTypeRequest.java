package com.bralelor.vm.dto.request;

import com.bralelor.vm.base.domain.InstanceType;

/**
 * A new instance type.
 */
public class CreateInstanceTypeRequest extends InstanceType {
}
