package com.bralelor.commons.server.service;

import org.springframework.stereotype.Service;

/** Stand-in for the platform's shared library (com.bralelor.commons): system parameters; the module injects it but calls nothing. */
@Service
public class ParameterCommonService {
}
