package com.evnovia.app.feature.search
