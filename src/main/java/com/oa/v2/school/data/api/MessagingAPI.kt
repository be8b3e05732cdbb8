package com.oa.v2.school.data.api

/**
 * The chat calls (socket.io and REST). Its members come with the messaging screens.
 */
interface MessagingAPI
